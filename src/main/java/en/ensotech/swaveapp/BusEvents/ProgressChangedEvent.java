/*
 * Carries a progress value as given, with no clamping to a 0 to 100 range.
 */
package en.ensotech.swaveapp.BusEvents;

public class ProgressChangedEvent {
    private final int mPercents;

    public ProgressChangedEvent(int percents){
        mPercents = percents;
    }

    public int getProgress(){ return mPercents; }
}
