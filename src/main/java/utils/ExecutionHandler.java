package utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts an external program from a Windows command line that its callers split at each space.
 * The pieces are joined again and parsed the way Windows parses a command line: double quotes
 * group words and disappear, and runs of spaces give no empty arguments. Both output streams of
 * the started process are read to the end by a StreamReaderThread each.
 */
public class ExecutionHandler {
	
	private String[] mCommand;
	private File mWorkingDirectory;
	private Process mProcess;
	private StreamReaderThread mInputStreamReaderThread;
	private StreamReaderThread mErrorStreamReaderThread;

	public ExecutionHandler( String[] command ) {
		this( command, null );
	}
	
	public ExecutionHandler( String[] command, String workingDirectory ) {
		mCommand = command;
		if ( workingDirectory != null ) {
			mWorkingDirectory = new File( workingDirectory );
		}
	}
	
	/**
	 * The program name is quoted, so a path with spaces stays one argument.
	 */
	public ExecutionHandler( String parameter, String programName ) {
		// The parameter is not quoted, so execute splits it at its spaces into several arguments.
		this( new String[] { "\"" + programName + "\"", parameter } );
	}
	
	public void execute() throws IOException {
		// The pieces are joined with single spaces and parsed again. A quoted path that the caller
		// split at its space, such as C:\Program Files\x.exe in quotes, comes back as one
		// argument.
		ProcessBuilder builder = new ProcessBuilder( parseCommandLine( String.join( " ", mCommand ) ) );
		// A null directory starts the program in the working directory of this JVM.
		builder.directory( mWorkingDirectory );
		mProcess = builder.start();
		// Both streams are drained from the start, because a program that fills either pipe would
		// stop.
		mInputStreamReaderThread = new StreamReaderThread( mProcess.getInputStream() );
		mErrorStreamReaderThread = new StreamReaderThread( mProcess.getErrorStream() );
		mInputStreamReaderThread.start();
		mErrorStreamReaderThread.start();
	}
	
	/**
	 * Backslashes are literal unless they stand before a double quote: 2n of them and a quote give
	 * n backslashes and toggle quoting, 2n+1 of them and a quote give n backslashes and a quote.
	 */
	private static List<String> parseCommandLine( String commandLine ) {
		List<String> arguments = new ArrayList<String>();
		StringBuilder argument = new StringBuilder();
		boolean inQuotes = false;
		boolean hasArgument = false;
		int backslashes = 0;
		for ( char c : commandLine.toCharArray() ) {
			if ( c == '\\' ) {
				backslashes++;
				// Backslashes alone still make an argument.
				hasArgument = true;
				continue;
			}
			if ( c == '"' ) {
				argument.append( "\\".repeat( backslashes / 2 ) );
				if ( backslashes % 2 == 1 ) {
					argument.append( c );
				} else {
					inQuotes = !inQuotes;
				}
				// A quote marks an argument even when it adds nothing, so "" on its own gives an
				// empty argument.
				hasArgument = true;
			} else {
				argument.append( "\\".repeat( backslashes ) );
				if ( ( c == ' ' || c == '\t' ) && !inQuotes ) {
					if ( hasArgument ) {
						arguments.add( argument.toString() );
					}
					argument.setLength( 0 );
					hasArgument = false;
				} else {
					argument.append( c );
					hasArgument = true;
				}
			}
			backslashes = 0;
		}
		// Backslashes at the very end stay literal, so C:\dir\ is kept as it is.
		argument.append( "\\".repeat( backslashes ) );
		if ( hasArgument ) {
			arguments.add( argument.toString() );
		}
		return arguments;
	}
	
	public Process getProcess() {
		return mProcess;
	}
	
	public StreamReaderThread getInputStreamReaderThread() {
		return mInputStreamReaderThread;
	}
	
	public StreamReaderThread getErrorStreamReaderThread() {
		return mErrorStreamReaderThread;
	}
}
