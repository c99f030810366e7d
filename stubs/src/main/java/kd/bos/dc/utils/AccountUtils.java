// Stand-in for the host's account registry: one account, ids from the system properties iep.accountId and iep.tenantId.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        accounts.add(new Account(System.getProperty("iep.accountId", "1001"), System.getProperty("iep.tenantId", "ierp")));
        return accounts;
    }
}
