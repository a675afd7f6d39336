/*
 * Runs its action at most once per instance. The first run call passes its arguments on, and later
 * calls are ignored, even if the action threw.
 */
package dk.dortenix.autoapps.UtilityGroup;

public abstract class SingleAction
{
    private boolean isComplete = false;

    public void run(Object... objects)
    {
        if (!isComplete)
        {
            isComplete = true;
            action(objects);
        }
    }

    public abstract void action(Object... objects);

}
