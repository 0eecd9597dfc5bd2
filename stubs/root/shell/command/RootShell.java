package root.shell.command;

import java.io.IOException;

/**
 * Stand-in for the root-shell library, which no registry serves: it runs the command with
 * "sh -c" as the current user, since these machines have no device's su, and waits for it.
 */
public class RootShell
{
    public static void execute(String command)
    {
        try
        {
            new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor();
        }
        catch (IOException | InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
