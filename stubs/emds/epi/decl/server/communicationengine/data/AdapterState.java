// Stand-in for the integration platform's API: the state of an adapter as the status view shows it.
package emds.epi.decl.server.communicationengine.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdapterState implements Serializable {
    private static final long serialVersionUID = 1L;
    private int adapterState;
    private String lastError;
    private List<AdapterDetailInfo> detailInfo = new ArrayList<>();

    public int getAdapterState() {
        return adapterState;
    }

    public void setAdapterState(int adapterState) {
        this.adapterState = adapterState;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public List<AdapterDetailInfo> getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(List<AdapterDetailInfo> detailInfo) {
        this.detailInfo = detailInfo;
    }

    @Override
    public String toString() {
        return "state " + adapterState + (lastError == null ? "" : ", last error: " + lastError) + ", " + detailInfo;
    }
}
