/*
 * Exposes one page's MachineEvent list and a nested PageInfo; lastPage stays 0 until set.
 */
package responses;

import java.util.List;

import model.MachineEvent;

/**
 * One page of GET notification, with the number of the last page.
 */
public class NotificationsResponse {
    public List<MachineEvent> items;
    public PageInfo pageInfo;

    public static class PageInfo {
        public int lastPage;
    }
}
