/*
 * Binds a SwitchController and one switch index, both fixed at construction, so that the on-off
 * pulse can be passed around as a Runnable.
 */
package app.telemetry;

class ToggleRunnable implements Runnable {
    final SwitchController target;
    final int index;

    ToggleRunnable(SwitchController target, int index) {
        this.target = target;
        this.index = index;
    }

    // Switches the entry on and immediately off again
    @Override
    public void run() {
        // There is no delay between the two calls, so the on state lasts only as long as this
        // setSwitch call takes to return.
        this.target.setSwitch(this.index, true);
        this.target.setSwitch(this.index, false);
    }
}
