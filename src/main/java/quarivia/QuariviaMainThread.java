/*
 * Runs the owner's ThreadRun on a thread named webphonemain, setting PhoneCore.lastCheckpoint
 * before and after.
 */
package quarivia;

public class QuariviaMainThread extends Thread
{

    Quarivia owner = null;

    public QuariviaMainThread(Quarivia ow)
    {
        owner = ow;
    }

    @Override
    public void run()
    {
        // progress markers for diagnostics
        PhoneCore.lastCheckpoint = 497;
        setName("webphonemain");
        PhoneCore.lastCheckpoint = 498;
        owner.ThreadRun();
        // Reached only when ThreadRun returns normally.
        PhoneCore.lastCheckpoint = 499;
    }


}
