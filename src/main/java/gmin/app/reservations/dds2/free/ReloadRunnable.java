/*
 * Redraws the calendar for a tapped date column: it first rebuilds the service bar, which resets
 * rowHeight, then calls refreshAll with the listener's date, employee and stored service map.
 */
package gmin.app.reservations.dds2.free;

class ReloadRunnable implements Runnable {
    private final DateButtonClickListener listener;

    ReloadRunnable(DateButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        CalendarHelper.buildServiceButtons(listener.activity, listener.db, listener.settings, listener.handler, listener.employeeId);
        CalendarHelper.refreshAll(listener.activity, listener.db, listener.settings, listener.handler, listener.year, listener.month, listener.day, listener.srvcs_sort_index, listener.employeeId);
    }
}
