/*
 * Runs a background worker that waits on the monitor of the current worker Thread and, each time
 * it is woken, starts the game's music if a command is pending or stops it otherwise. signal and
 * wakeIdle set the shared static pendingCommand before notifying. startWith replaces the worker
 * and wakes the old one, so the old one sees it is no longer current and exits.
 */
package SellaNia;

class GameLoopThread implements Runnable
{
    public static Thread	thread;
    public static int		pendingCommand					= -1;

    private GameScreen						game;
    public static boolean					stopRequested					= false;

    public void startWith( GameScreen game )
    {
        this.game = game;
        stopRequested = false;

        // Waking the old worker after thread has been reassigned makes its loop test fail, so it
        // leaves its loop instead of waiting on.
        Thread previous = thread;
        thread = new Thread( this );
        if( previous != null )
        {
            synchronized( previous )
            {
                previous.notifyAll( );
            }
        }
        thread.start( );
    }

    public void run( )
    {
        loop( );
    }

    public void signal( int command )
    {
        // The command must be stored before notifying, because the woken worker reads it right
        // after wait returns; any value other than -1 means play.
        pendingCommand = command;

        synchronized( thread )
        {
            thread.notifyAll( );
        }
    }

    public void wakeIdle( )
    {
        pendingCommand = -1;

        synchronized( thread )
        {
            thread.notifyAll( );
        }
    }

    public void loop( )
    {
        synchronized( thread )
        {
            // A request signalled before this worker first waited is played here, not lost.
            if( pendingCommand != -1 )
                game.playMusic( );
            while( Thread.currentThread( ) == thread )
            {
                if( stopRequested )
                    return;

                try
                {
                    thread.wait( );
                    if( thread == null || stopRequested || Thread.currentThread( ) != thread )
                    {
                        break;
                    }

                    // pendingCommand is not cleared here, so every later wake keeps playing until
                    // wakeIdle sets it back to -1.
                    if( pendingCommand != -1 )
                    {
                        game.playMusic( );
                        continue;
                    }

                    game.stopMusic( );
                }
                catch( InterruptedException e )
                {
                }
            }
        }
    }

    public void stop( )
    {
        stopRequested = true;
    }
}
