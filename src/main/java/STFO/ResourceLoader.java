package STFO;

import java.io.DataInputStream;

class ResourceLoader implements Runnable
{
	public static byte[][]	chunks = null;
	public static Thread	th;
	public static int	tr = -1;
	
	public	static void	loadChunks(int a)
	{		
		try
		{	
			int s = 0;
			int e;			
			String path = null;		
			int t = 0;		
			// 0 loads chunks 0 and 1, 2 loads only 2, and 3 loads only 3. Any other value loads
			// a..a+11, read at index j-3 within the second file.
			if (a == 0 || a == 2)
			{	
				path = "/STFO/s_m.bin";
				s = a;			
				e = a == 0 ? (a + 2) : (a + 1);
				t = 0;
			} else {	
				path = "/STFO/s_g.bin";
				s = a;
				e = a + 13 - 1;
				t = 3;				
				if (a == 3)
					e = a + 1; 
			}
			
			if (chunks == null) chunks = new byte[16][];
			
			for (int j = s; j < e; j++)
			{
				// Chunks already loaded are kept. Each new one reopens the file.
				if (chunks[j] == null)
				{
					DataInputStream i = GameCanvas2.openResource(path);
					byte sprites[] = GameCanvas2.readChunk(i, (j - t));
					chunks[j] = sprites;	
				}
			}
		} catch (Exception q) {
			
		}	
	}
	
	public void start(GameCanvas2 main)
	{
		this.m = main;
		th = new Thread(this);
		th.start();
	}

	public void run()
	{
		loop();
	}
	private GameCanvas2 m;
	public boolean stopped = false;
	
	public void order(int a)
	{
		tr = a;
		synchronized (th)
		{
			th.notifyAll();
		}
	}
	
	public void orderStop()
	{
		tr = -1;
		synchronized (th)
		{
			th.notifyAll();
		}
	}

	public void loop()
	{
		synchronized (th)
		{
			while (Thread.currentThread() == th && !stopped)
			{
				try
				{
					th.wait();
					if (th != null && !stopped)
					{
						// A track of -1 stops playback instead.
						if (tr != -1)
						{
							m.playTrack(tr);
						} else {
							m.stopPlayer();
						}	
					}
				} catch (InterruptedException e) {
					
				}
			}
		}
	}

	public void stop()
	{
		synchronized (th)
		{
			stopped = true;
			th.notifyAll();
		}
	}
}
