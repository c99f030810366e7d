// Stand-in for the host's event-centre plug-in interface: the event centre calls handleEvent.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    default Object handleEvent(KDBizEvent evt) {
        return null;
    }
}
