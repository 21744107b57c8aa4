package quarivia;

/**
 * Keeps the Quarivia as passed, null included; this class never reads it.
 */
public class QuariviaHolder
{

    Quarivia owner = null;

    public QuariviaHolder(Quarivia ow)
    {
        owner = ow;
    }

}
