// Stand-in for the integration platform's API: collects the status values of an adapter.
package emds.epi.decl.server.communicationengine.data;

import java.util.ArrayList;
import java.util.List;

public class AdapterDetailList {
    private List<AdapterDetailInfo> data = new ArrayList<>();

    public void addAdapterDetail(String group, String name, Object value) {
        data.add(new AdapterDetailInfo(group, name, value));
    }

    public List<AdapterDetailInfo> getData() {
        return data;
    }
}
