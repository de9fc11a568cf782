/*
 * Loads a resource holding several MIDI chunks into memory and serves one selected chunk as an
 * input stream to a single shared Player. The constructor fills the chunk table. playTrack selects
 * a chunk and starts the player on this stream. playerUpdate and the static flags track the
 * player's state, and a track requested while another is busy waits in pendingTrack until
 * resumePending plays it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiStream extends InputStream implements PlayerListener {
	/**
	 * track indexes the chunk table; position is the next byte of that chunk that read() returns.
	 */
	public int track = 0, position = 0;
	
	public InputStream source;
	
	/**
	 * Number of chunks, read as a 16-bit little-endian value at the start of the resource.
	 */
	public int count;
	
	/**
	 * Start of each chunk within the resource, each stored as a 32-bit little-endian value after
	 * the count.
	 */
	public int[] offsets;
	public int[] sizes;
	public byte[][] chunks;
	
	/**
	 * Static, so every instance shares one player; it becomes null when a CLOSED event arrives.
	 */
	private static Player player;
	
	public static boolean playing = false;
	public static boolean starting = false;
	
	/**
	 * Track to start once the current player is free; -1 means none is waiting.
	 */
	private static int pendingTrack = -1;
	
	public MidiStream(String filename)
	{
		try
		{
			source = filename.getClass().getResourceAsStream(filename);
			// Low byte first: the bytes 0x03, 0x00 give a count of 3.
			count = source.read() & 0xFF;
			count += (source.read() & 0xFF) << 8;
			
			offsets = new int[count];
			sizes = new int[count];
			
			for (int i = 0; i < count; i++)
			{
				int offset = source.read() & 0xFF;
					offset += (source.read() & 0xFF) << 8;
					offset += (source.read() & 0xFF) << 16;
					offset += (source.read() & 0xFF) << 24;
					
				offsets[i] = offset;
				
				// The first offset has no predecessor, so each later pass fills in the size of the
				// chunk before it.
				if (i != 0)
					sizes[i - 1] = offsets[i] - offsets[i - 1];
			}
			
			chunks = new byte[count][];
			
			for (int i = 0; i < count; i++)
			{
				if (i > 0)
				{
					int relative = offsets[i] - offsets[i - 1];
					int skip = relative - sizes[i - 1];
					
					if (skip > 0)
						source.skip(skip);
					else if (skip < 0)
					{
						source.reset();
						
						source.skip(offsets[i]);
					}
				}
				
				chunks[i] = new byte[sizes[i]];
				
				// readFully blocks until the chunk's array is full, or throws if the stream ends
				// first.
				new DataInputStream(source).readFully(chunks[i]);
			}
			
			source.close();
		}
		
		catch(Exception e)
		{
		}
	}
	
	public final void selectTrack(int newTrack) throws IOException
	{
		// Out-of-range indices are rejected before any field changes, so a failed call keeps the
		// previous track and position.
		if (newTrack < 0 || newTrack >= count)
			throw new IOException();
		
		track = newTrack;
		position = 0;
	}
	
	public final int read() throws IOException
	{
		// Returns -1 once the chunk is used up, which the player reads as the end of the stream.
		if (position < 0 || position >= chunks[track].length)
			return -1;
		
		byte b = chunks[track][position++];
		int result = b;
		
		// Java bytes are signed, so adding 256 maps -1 to 255 and a data byte never matches the -1
		// end marker.
		if (b < 0)
			result += 256;
		
		return result;
	}
	
	public final void resumePending()
	{
		// Plays only when no player is active, so it has to be called again after the current
		// track ends.
		if (pendingTrack != -1 && !playing && !starting)
		{
			playTrack(pendingTrack);
			pendingTrack = -1;
		}
	}
	
	public static final void releasePlayer()
	{
		try
		{
			if (playing && player != null)
			{
				player.deallocate();
				player.close();
				// The host sends no CLOSED event, so the flag is cleared here.
				playing = false;
			}
		}
		
		catch (Exception e) {}
	}
	
	public final void playTrack(int newTrack)
	{
		// While a player is starting, the request is only remembered, and a later request replaces
		// an earlier one.
		if (player != null && starting)
		{
			pendingTrack = newTrack;
			return;
		}
		
		if (playing)
		{
			// The new track is not started here; it waits in pendingTrack until resumePending is
			// called.
			releasePlayer();
			
			pendingTrack = newTrack;
			return;
		}
		
		try
		{
			selectTrack(newTrack);
			
			// The player pulls its MIDI data through read() on this stream, starting at the chunk
			// selected just above.
			player = Manager.createPlayer(this, "audio/midi");
			
			player.addPlayerListener(this);
			player.realize();
			
			VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
			
			if (vc != null)
				vc.setMute(false);
			
			player.prefetch();
			player.start();
			
			// When start() returns, the player has started; the host sends no STARTED event.
			playing = true;
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void playerUpdate(Player source, String event, Object data) {
		// Events from an earlier, replaced player are ignored.
		if (source != player)
			return;

		if (event == PlayerListener.END_OF_MEDIA) {
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");

			if (vc != null)
				vc.setMute(true);

			// The track has ended: the player is closed, and the next track may start.
			player.close();
			playing = false;
		}

		if (event == PlayerListener.STOPPED)
			player.close();

		if (event == PlayerListener.CLOSED) {
			player = null;
			playing = false;
		}

		if (event == PlayerListener.STARTED) {
			starting = false;
			playing = true;
		}
	}
}
