/*
 * Keeps loan items in two in-memory lists, pending and checked out, chosen by each item's
 * disposition, with item codes unique across both lists. Every method is synchronized on the
 * instance, so additions, lookups and removals from different threads do not interleave. addItem
 * is the only way items enter, and it refuses a code already present in either list. Indices
 * passed to getItem count within one list, not across both.
 */
package ca.caltedor.meescan;

import java.util.ArrayList;

public class LoanList {
    private final ArrayList<LoanItem> pendingItems = new ArrayList<>();
    private final ArrayList<LoanItem> checkedOutItems = new ArrayList<>();

    /**
     * Maps a disposition to its list; a null disposition throws NullPointerException from the
     * switch before the default case is reached.
     */
    private synchronized ArrayList<LoanItem> listFor(LoanItem.Disposition disposition) {
        ArrayList<LoanItem> list;
        switch(disposition) {
            case PENDING:
                list = pendingItems;
                break;
            case CHECKED_OUT:
                list = checkedOutItems;
                break;
            default:
                throw new RuntimeException("Invalid disposition code");
        }
        return list;
    }

    private synchronized void persist() {
    }

    // Add an item to the list
    public synchronized boolean addItem(LoanItem newItem, boolean topOfList) {
        // First, verify that this item doesn't already exist in either list
        for (LoanItem existing: pendingItems)
            if (existing.itemCode.equals(newItem.itemCode))
                return false;
        for (LoanItem existing: checkedOutItems)
            if (existing.itemCode.equals(newItem.itemCode))
                return false;

        // Reached only for a new code: topOfList true inserts at index 0 so the newest item comes
        // first; otherwise the item is appended.
        ArrayList<LoanItem> list = listFor(newItem.disposition);

        if (topOfList)
            list.add(0, newItem);
        else
            list.add(newItem);

        persist();
        return true;
    }

    // Validate whether item exists in list
    public synchronized boolean isCodeAvailable(String itemCode) {
        // Returns true only when the code is in neither list, the same test addItem makes before
        // inserting.
        for (int i = 0; i < pendingItems.size(); i++) {
            if(pendingItems.get(i).itemCode.equals(itemCode)) {
                return false;
            }
        }
        for (int i = 0; i < checkedOutItems.size(); i++) {
            if(checkedOutItems.get(i).itemCode.equals(itemCode)) {
                return false;
            }
        }
        return true;
    }

    // Return the total number of items in the loan list
    public synchronized int count() {
        return pendingItems.size() + checkedOutItems.size();
    }

    // Return the number of items for list
    public synchronized int countFor(LoanItem.Disposition disposition) {
        ArrayList<LoanItem> list = listFor(disposition);
        return list.size();
    }

    // Return the item at the given index, or null if the index is invalid
    public synchronized LoanItem getItem(LoanItem.Disposition disposition, int index) {
        ArrayList<LoanItem> list = listFor(disposition);
        // An index at or past the end gives null; a negative index passes this test, and list.get
        // then throws IndexOutOfBoundsException.
        if (list.size() > index) {
            return list.get(index);
        } else {
            return null;
        }
    }

    // Remove all items in list
    public synchronized void clear() {
        pendingItems.clear();
        checkedOutItems.clear();
        persist();
    }

    /**
     * Removes the first match, checking pending before checked out, and an unknown code changes
     * nothing. Because addItem keeps codes unique, at most one item can match.
     */
    public synchronized void removeItem(String code) {
        for (int i = 0; i < pendingItems.size(); i++) {
            if (pendingItems.get(i).itemCode.equals(code)) {
                pendingItems.remove(i);
                persist();
                return;
            }
        }
        for (int i = 0; i < checkedOutItems.size(); i++) {
            if (checkedOutItems.get(i).itemCode.equals(code)) {
                checkedOutItems.remove(i);
                persist();
                return;
            }
        }
    }
}
