/*
 * Acts as the MIDlet entry point. The constructor picks a language, allocates a 240x320 off-screen
 * frame and creates the GameScreen. The lifecycle callbacks forward to whichever of the game or
 * the three alternative screens is set, checking game first. The start methods quit the game, show
 * another screen and drop the game reference, so later callbacks reach that screen. reloadScreen
 * tears down the active screen and, depending on loadMode, recreates the game on a chosen option,
 * opens a URL from the application properties, or exits.
 */
package SellaNia;

import STFO.GameController;
import NBCO.GameLauncher;
import SCDA.DisplayController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GloftGLMH extends MIDlet
{
	public static int		timeoutMillis	= ( 60 * 1000 );

	public static GloftGLMH	instance;

	public Image			frameImage			= null;
	public Graphics			frameGraphics		= null;

	public static final String[] packageTags	= { "ASP3", "SCDA", "SCFO" };
    /**
     * launchScreenSlot is built as the inverse of this table: with {2, 0, 1} it becomes {1, 2, 0},
     * so slot[2] = 0, slot[0] = 1 and slot[1] = 2.
     */
    public static final int[] launchScreenIndex = { 2, 0, 1 };

	public static final String[] languageCodes	= { "PT", "SP" };

	int[]					launchScreenSlot	= new int[ 3  ];
	public GameScreen		game;

	public GameLauncher		nbcoScreen			= null;
	public DisplayController		scdaScreen			= null;
	public GameController		stfoScreen			= null;

	public static boolean	ready;

	public static int		loadMode			= 0;

	public static String	language;
	public static int		languageIndex;

	public GloftGLMH( )
	{
		super();

		for( int i = 0; i < packageTags.length; i++ )
		{
			launchScreenSlot[launchScreenIndex[i]] = i;
		}


		loadMode = 0;

		languageIndex = -1;

		// The Language property is tried first, then the device locale, each matched on its first
		// two letters ignoring case; values shorter than two characters are skipped, and index 0
		// is the fallback.
		if( getAppProperty( "Language" ) != null && getAppProperty( "Language" ).length( ) > 1 )
		{
			for( int i = 0; i < languageCodes.length; i++ )
			{
				if( getAppProperty( "Language" ).substring( 0, 2 ).toLowerCase( ).equals( languageCodes[i].toLowerCase( ) ) )
				{
					languageIndex = i;
					language = languageCodes[i];
					break;
				}
			}
		}
		if( languageIndex == -1 )
		{
			String locale = System.getProperty( "microedition.locale" );
			for( int i = 0; i < languageCodes.length; i++ )
			{
				if( locale != null && locale.length( ) > 1 && locale.substring( 0, 2 ).toLowerCase( ).equals( languageCodes[i].toLowerCase( ) ) )
				{
					languageIndex = i;
					language = languageCodes[i];
					break;
				}
			}
		}
		if( languageIndex == -1 )
		{
			languageIndex = 0;
			language = languageCodes[0];
		}
		

		// languageIndex stays as detected above, and language is the code at that index.
		language = languageCodes[languageIndex];

		instance = this;

		createFrameBuffer( );

		game = new GameScreen( this );
	}

	public void startNbco( )
	{
		// game must be non-null here because quit is called on it directly; releaseGameLoop then
		// drops it, so startApp and the other callbacks reach the new screen.
		game.quit( );
		nbcoScreen = new GameLauncher( this );
		nbcoScreen.start( );
		releaseGameLoop( );
	}

	public void startScda( )
	{
		game.quit( );
		scdaScreen = new DisplayController( this );
		scdaScreen.showCanvas( );
		releaseGameLoop( );
	}

	public void startStfo( )
	{
		game.quit( );
		stfoScreen = new GameController( this );
		stfoScreen.showScreen( );
		releaseGameLoop( );
	}

	public void startApp( )
	{
		try
		{
			if( game != null )
			{
				game.resume( );
			}
			else if( nbcoScreen != null )
			{
				nbcoScreen.start( );
			}
			else if( scdaScreen != null )
			{
				scdaScreen.showCanvas( );
			}
			else if( stfoScreen != null )
			{
				stfoScreen.showScreen( );
			}
		}
		catch( Exception e )
		{
			System.out.println( "Exception " + e + " in startApp" );
		}
	}

	public void pauseApp( )
	{
		try
		{
			if( game != null )
			{
				game.pause( );
			}
			else if( nbcoScreen != null )
			{
				nbcoScreen.logStage( );
			}
			else if( scdaScreen != null )
			{
				scdaScreen.onIdle( );
			}
			else if( stfoScreen != null )
			{
				stfoScreen.onHide( );
			}
		}
		catch( Exception e )
		{
			System.out.println( "Exception " + e + " in pauseApp" );
		}
	}

	public void destroyApp( boolean unconditional )
	{
		try
		{
			if( game != null )
			{
				exit( );
			}
			else if( nbcoScreen != null )
			{
				nbcoScreen.exit( unconditional );
			}
			else if( scdaScreen != null )
			{
				scdaScreen.release( unconditional );
			}
			else if( stfoScreen != null )
			{
				stfoScreen.destroy( unconditional );
			}
		}
		catch( Exception e )
		{
			System.out.println( "Exception " + e + " in destroyApp" );
		}
	}

	public void reloadScreen( )
	{
		// nextStage records which screen was active: 2 for GameLauncher, 0 for DisplayController,
		// 1 for GameController, and -1 while the game itself runs.
		int nextStage = -1;

		if( game != null )
		{
			nextStage = -1;
		}
		else if( nbcoScreen != null )
		{
			nextStage = 2;
		}
		else if( scdaScreen != null )
		{
			nextStage = 0;
		}
		else if( stfoScreen != null )
		{
			nextStage = 1;
		}

		nbcoScreen = null;
		scdaScreen = null;
		stfoScreen = null;

		System.gc( );

		if( loadMode == 2 )
		{
			game = new GameScreen( this );
			game.selectedOption = nextStage;
			game.state = 4;
		}
		else if( loadMode == 3 )
		{
			// Stages 0 to 2 go through launchScreenSlot, so each screen opens its own URL:
			// GameLauncher (2) maps to 0 and URL-NBCO, DisplayController (0) to 1 and URL-SCDA,
			// GameController (1) to 2 and URL-STFO; -1 is passed on unchanged.
			if( nextStage >= 0 && nextStage < 3 )
			{
				openUpdateUrl( launchScreenSlot[nextStage] );
			}
			else
			{
				openUpdateUrl( nextStage );
			}
		}
		else
		{
			exit( );
		}
	}

	/**
	 * Leaves game untouched when it is already null; once the field is cleared, the lifecycle
	 * callbacks fall through to whichever screen field is set.
	 */
	void releaseGameLoop( )
	{
		if( game != null )
		{
			game.exiting = true;
			game = null;
		}
		System.gc( );
	}

	void exit( )
	{
		releaseGameLoop( );
		notifyDestroyed( );
	}

	public Graphics getFrameGraphics( )
	{
		return frameGraphics;
	}

	public Image getFrameImage( )
	{
		return frameImage;
	}

	void openUpdateUrl( int stage )
	{
		if( game != null )
		{
			game.quit( );
			releaseGameLoop( );
		}
		String url = "";
		if( stage < 3 )
		{
			switch( stage )
			{
				case 0:
					url = getAppProperty( "URL-NBCO" );
					break;
				case 1:
					url = getAppProperty( "URL-SCDA" );
					break;
				case 2:
					url = getAppProperty( "URL-STFO" );
					break;
			}
		}
		else
		{
			url = getAppProperty( "URL-OPERATOR" );
		}
		try
		{
			// A missing property yields null and the request is skipped; a failing platformRequest
			// is only logged, and the MIDlet is destroyed in every case.
			if( url != null )
			{
				platformRequest( url );
			}
		}
		catch( Exception ex )
		{
			System.out.println( "Exception " + ex + " in cGame.Shop_Update" );
		}
		notifyDestroyed( );
	}

	void createFrameBuffer( )
	{
		try
		{
			// A failure is only logged, which leaves frameImage and frameGraphics null for their
			// getters.
			frameImage = Image.createImage( 240, 320 );
			frameGraphics = frameImage.getGraphics( );
		}
		catch( Exception e )
		{
			System.out.println( "Exception " + e + " in GloftGLMH()" );
		}
	}
}
