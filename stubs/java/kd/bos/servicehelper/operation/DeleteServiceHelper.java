// Stand-in for the host platform (kd.bos): deletes stored objects.
package kd.bos.servicehelper.operation;

import kd.bos.host.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(entity, pk);
        }
        return pks.length;
    }
}
