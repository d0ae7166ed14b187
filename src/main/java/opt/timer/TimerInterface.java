package opt.timer;

/**
 * A task run again every interval milliseconds; lastTimeStamp is when it last ran.
 */
public abstract class TimerInterface {

    public long interval;
    public long lastTimeStamp;

    public abstract void execute();
}
