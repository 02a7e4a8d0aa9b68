package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JProgressBar;

/**
 * Reads one output stream of a started program to its end, so the program never blocks on a full
 * pipe. Lines end in \n or \r. Once a progress bar is set, the first percentage of each line moves
 * it, counted in tenths of a percent: "[12.5%] 25/200 frames" gives 125, "Progress: 40%" gives 400.
 */
public class StreamReaderThread extends Thread {
	
	private static final Pattern mPercentPattern = Pattern.compile( "(\\d+(?:\\.\\d+)?)%" );
	
	private InputStream mStream;
	private volatile JProgressBar mProgressBar;
	private volatile String mPrefix;
	
	public StreamReaderThread( InputStream stream ) {
		super( "stream reader" );
		mStream = stream;
		// Daemon, so a reader waiting on a stream that never closes does not keep the JVM alive.
		setDaemon( true );
	}
	
	public void setProgress( JProgressBar bar, String prefix ) {
		// The prefix is written before the volatile bar, so a reader that sees the bar also sees
		// its prefix.
		mPrefix = prefix;
		mProgressBar = bar;
	}
	
	public void run() {
		StringBuilder line = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader( new InputStreamReader( mStream ) );
			int c;
			while ( ( c = reader.read() ) != -1 ) {
				// \r\n yields an empty line, which has no percentage.
				if ( c == '\r' || c == '\n' ) {
					showProgress( line.toString() );
					line.setLength( 0 );
				} else {
					line.append( (char) c );
				}
			}
		} catch (IOException e) {}
		showProgress( line.toString() );
	}
	
	private void showProgress( String line ) {
		JProgressBar bar = mProgressBar;
		Matcher matcher = mPercentPattern.matcher( line );
		if ( bar != null && matcher.find() ) {
			bar.setValue( (int) Math.round( Double.parseDouble( matcher.group( 1 ) ) * 10 ) );
			bar.setString( mPrefix + matcher.group( 1 ) + "%" );
		}
	}
}
