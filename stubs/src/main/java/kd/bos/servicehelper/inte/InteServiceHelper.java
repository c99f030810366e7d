// Stand-in for the host's internationalisation service: a user's language is the lang field of the stored bos_user.
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.inte.api.EnabledLang;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InteServiceHelper {

    public static EnabledLang getUserLang(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, EntityMetadataCache.getDataEntityType("bos_user"));
        String lang = user == null ? null : user.getString("lang");
        return StringUtils.isEmpty(lang) ? null : new EnabledLang(lang);
    }
}
