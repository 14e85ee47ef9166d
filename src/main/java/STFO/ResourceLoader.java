/*
 * Loads numbered data chunks from two bundled resource files into a shared 16-slot cache, and runs
 * a background thread that plays or stops a track on the canvas when woken. start must run before
 * order, orderStop, stop or loop, because they all lock on the thread it creates. order and
 * orderStop write the shared track value and then notify. The woken thread reads track and calls
 * playTrack or stopPlayer.
 */
package STFO;

import java.io.DataInputStream;

class ResourceLoader implements Runnable
{
	public static byte[][]	chunks = null;
	public static Thread	thread;
	public static int	track = -1;
	
	public	static void	loadChunks(int first)
	{		
		try
		{	
			int start = 0;
			int end;			
			String path = null;		
			int offset = 0;		
			// 0 loads chunks 0 and 1, 2 loads only 2, and 3 loads only 3. Any other value loads
			// first..first+11, read at index j-3 within the second file.
			if (first == 0 || first == 2)
			{	
				path = "/STFO/s_m.bin";
				start = first;			
				end = first == 0 ? (first + 2) : (first + 1);
				offset = 0;
			} else {	
				path = "/STFO/s_g.bin";
				start = first;
				// Gives end first+12, so twelve chunks are read.
				end = first + 13 - 1;
				offset = 3;				
				if (first == 3)
					end = first + 1; 
			}
			
			// The cache is created on first use and shared by every later call.
			if (chunks == null) chunks = new byte[16][];
			
			for (int j = start; j < end; j++)
			{
				// Slots already filled are skipped, and a fresh stream is opened for each missing
				// chunk. If a read throws, the loop ends and later slots stay null, so a later
				// call can fill them.
				if (chunks[j] == null)
				{
					DataInputStream stream = GameCanvas2.openResource(path);
					chunks[j] = GameCanvas2.readChunk(stream, j - offset);
				}
			}
		} catch (Exception e) {
			
		}	
	}
	
	public void start(GameCanvas2 main)
	{
		this.canvas = main;
		thread = new Thread(this);
		thread.start();
	}

	public void run()
	{
		loop();
	}
	private GameCanvas2 canvas;
	public boolean stopped = false;
	
	public void order(int index)
	{
		track = index;
		synchronized (thread)
		{
			thread.notifyAll();
		}
	}
	
	public void orderStop()
	{
		track = -1;
		synchronized (thread)
		{
			thread.notifyAll();
		}
	}

	public void loop()
	{
		synchronized (thread)
		{
			// The loop ends once stopped is set, and does nothing if it is called from any thread
			// other than the one start created.
			while (Thread.currentThread() == thread && !stopped)
			{
				try
				{
					thread.wait();
					// After each wakeup, a track of -1 (set by orderStop) stops the player, and
					// any other value plays that track.
					if (thread != null && !stopped)
					{
						if (track != -1)
						{
							canvas.playTrack(track);
						} else {
							canvas.stopPlayer();
						}	
					}
				} catch (InterruptedException e) {
					
				}
			}
		}
	}

	public void stop()
	{
		synchronized (thread)
		{
			stopped = true;
			thread.notifyAll();
		}
	}
}
