/*
 * Models one on-screen menu entry whose behaviour is chosen by kind: 4 wraps text into a label, 5
 * is a key-driven edit box that can be held to a date or time form, 6 is a row that slides by
 * scrollOffset when highlighted, 7 draws up to two centred sprites and 9 is a selectable row.
 * setText stores or wraps the text, marks the owning GameScreen dirty and lets rebuildImages
 * refresh the cached 11-pixel line images, which paint mostly blits at positions offset by the
 * screen and world rectangles. An edit box ignores keys until setEditing turns editing on, and
 * handleKey runs processKey and then rebuildImages. rebuildImages also advances the timed state of
 * kinds 5 and 6, so it has to be called repeatedly. The kind 6 slide shares screen.timeMark with
 * the other items in screen.sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu item. Supports various modes of operation, including button, label/text, editbox
 */

public final class MenuItem {
/**
 * Rectangle of this menu item
 */
	public Rect bounds;
/**
 * Text
 */
	public String text;
/**
 * Highlighted, editing flag
 */
	public char flags;
/**
 * Screen this menu belongs to
 */
	public GameScreen screen;
	/**
	 * Sprite indices into GameCanvas.images: slot 0 is drawn normally, slot 1 when highlighted,
	 * and slot 3 as an icon on rows of stages 74 and 75; -1 means none, and the draw code skips
	 * any value not above 0.
	 */
	public int[] spriteIds;
/**
 * Item type
 */
	public int kind;
/**
 * Text formatting mode (same as {@link GameCanvas#drawText(String, int, int, Graphics, int) GameCanvas.drawText(String, int, int, Graphics, int)})
 */
	public int textMode;
	/**
	 * Only active items can change highlight; the constructor leaves labels and icons inactive.
	 */
	public boolean active;
	/**
	 * Wrapped label lines with their leading ^ or # marker removed, alongside the text mode each
	 * line is drawn in.
	 */
	private String[] lines;
	private byte[] lineModes;
	/**
	 * Cached images: one 11-pixel-high image per label line, or a single image at index 0 for
	 * edit, animated and selectable items; rebuildImages redraws null entries.
	 */
	private Image[] lineImages;
	/**
	 * For kind 6: 4 slides in, 3 holds the end position, 2 slides back, 1 draws one more frame at
	 * offset 0, and 0 skips drawing. For a time edit box, 1 marks that isValidTime last returned
	 * true.
	 */
	public char animState;
/**
 * Text alignment mode
 */
	public int alignment;
	/**
	 * Number of wrapped label lines; the label height is this times 11.
	 */
	public char lineCount;
/**
 * Animation state variables
 */
	public int scrollOffset;
	public int maxLength;
/**
 * Edit item options
 */
	public int options;
	/**
	 * Insertion point in text, from 0 to its length; date and time boxes step over their separator
	 * positions.
	 */
	private int cursor;
	private long blinkTime;
	/**
	 * Time of the last entered character, or 0 when none is pending. A repeat of the same key
	 * within 1200 ms cycles that character, and while this is set the cursor stays hidden.
	 */
	private long lastKeyTime;
	private boolean cursorVisible;
	/**
	 * Index, within the current key's row of GameCanvas.strings[59], of the character last
	 * entered.
	 */
	private int cycleIndex;
	/**
	 * Row index of the last key that entered a character, or -1 when none.
	 */
	private int lastKey;
	/**
	 * Limits the full-box error sound to once per 500 ms.
	 */
	private long lastErrorTime;

	/**
	 * Copies rect and takes the first four entries of sprites, or -1 for all four when sprites is
	 * null. setText then builds the kind-specific text state before the item is marked active.
	 */
	public MenuItem(GameScreen caller, Rect rect, String text, int[] sprites, int type, int textMode, int align)
	{
		this.active = false;
		this.lines = null;
		this.lineModes = null;
		this.lineImages = null;
		this.animState = 0;
		this.alignment = 4;
		this.lineCount = 0;
		this.scrollOffset = 0;
		// The length limit for edit boxes. processKey treats cursor == maxLength as
		// full, so an edit box holds 10 characters, the length of DD?MM?YYYY, unless
		// GameCanvas.buildInfoScene sets another limit; wrapText, used for labels, changes it too.
		this.maxLength = 10;
		this.options = 1;
		this.cursor = 0;
		this.blinkTime = 0;
		this.lastKeyTime = 0;
		this.cursorVisible = true;
		this.cycleIndex = 0;
		this.lastKey = -1;

		lastErrorTime = System.currentTimeMillis();
		bounds = new Rect(rect);
		flags = 0;
		screen = caller;
		spriteIds = new int[4];
		
		for (int i = 0; i < 4; ++i) spriteIds[i] = (sprites != null) ? sprites[i] : -1;

		kind = type;
		alignment = align;
		this.textMode = textMode;
		
		setText(text);
		
		active = true;

		// Labels and icons are display-only, so they stay inactive and setHighlighted refuses
		// them.
		switch (kind)
		{
			case 5: // edit box
			{
				lineImages = new Image[1];
				break;
			}
			case 4: // label
			case 7: // icon
			{
				active = false;
				break;
			}
		} 
		
		System.gc();
	}

	public final boolean isHighlighted()
	{
		if ((flags & 1) != 0) return true;			
		return false;
	}
	
	public final String getText()
	{
		return new String(text);
	}
	
	/**
	 * Marks the screen dirty with bits 2 and 4, then stores the text; a label is wrapped into
	 * lines instead, and its text field is set to null.
	 */
	public final void setText(String string)
	{
		screen.dirtyFlags |= 2|4;
		
		switch (kind)
		{
			case 4: // label
			{
				wrapText(string);
				
				text = null;
				// The height follows the wrap: 3 lines give 33 pixels.
				bounds.setSize(-1, lineCount * 11);
		
				lineImages = null;
				System.gc();
				// A fresh, all-null cache sized to the line count makes rebuildImages render the
				// visible lines anew.
				lineImages = new Image[lineCount];

				rebuildImages();
				
				break;
			}
			case 5: // edit box
			case 9: // selectable item
			{
				text = string;
				
				lineImages = null;
				// Dropping the old image makes rebuildImages redraw it with the new text.
				lineImages = new Image[1];
				System.gc();

				rebuildImages();
				
				break;
			}
			case 6: // animated item
			{
				text = string;

				lineImages = null;
				lineImages = new Image[1];
				System.gc();
				
				rebuildImages();
				
				break;
			}
			default:
			{
				text = string;
				break;
			}
		} 
		
		System.gc();
	}
	
	public final boolean setHighlighted(boolean highlighted)
	{
		if (!active) return false;
		
		// Refuses while a kind 6 slide is in progress; screen.timeMark stays set until a finished
		// slide clears it in rebuildImages.
		if (this.kind == 6 && screen.timeMark != 0) return false;
		
		if (highlighted)
		{
			if (this.kind == 6)
			{
				// Starts the slide clock shared through the screen; an item sliding back in state
				// 2 reads the same mark.
				screen.timeMark = System.currentTimeMillis();
				this.animState = 4;
				
			}
			
			flags |= 1;			
		}
		else 
		{
			if (this.kind == 6)
			{
				this.animState = 2;
			}

			flags &= ~1;			
		}
			
		return true;
	}
	
	/**
	 * Bit 2 of flags is the editing flag that processKey and drawCursor test.
	 */
	public final void setEditing(boolean editing)
	{
		if (editing)
		{
			if (this.kind == 5)
			{
				this.blinkTime = System.currentTimeMillis();
				this.cursorVisible = true;
				this.lastKeyTime = 0;
			
				// date and time fields start editing at the first digit
				if ((this.options & 0x24) != 0) this.cursor = 0;
				else this.cursor = this.text.length();
				
				this.lastKey = -1;
			}
			
			this.flags |= 2;
		}
		else
		{
			this.flags &= ~2;			
		}
	}

	public final void paint(Graphics g)
	{
		// Captures the current clip so it can be reapplied after the kind-specific drawing.
		Rect clip = new Rect(g);
		
		switch (kind)
		{
			case 4:
			{
				drawLines(g);
				break;
			}
			case 5:
			{
				drawCursor(g);
				break;
			}
			case 6:
			{
				drawBody(g);
				break;
			}
			case 7:
			{
				drawIcons(g);
				break;
			}
			case 9:
			{
				drawBody(g);
				break;
			}
		}
		
		clip.applyClip(g);
	}
	
	/**
	 * Breaks text into lines that fit the item width. A leading ^ sets mode 0 and a leading # sets
	 * mode 1 for measuring words; spaces end words and a \r forces a line break. Each added word
	 * costs its width, plus 2 pixels for a space when that still fits. A second pass strips a
	 * leading marker from each line and records the mode, which carries into the lines that
	 * follow.
	 */
	public final void wrapText(String text)
	{
		// Holds at most 120 wrapped lines.
		String[] newText = new String[120];
		String line = "";
		int lineWidth, wordWidth;
		int i, lastWordEnd, wordEnd, lastBreakPos;
		char lineCount;
	
		lineWidth = wordEnd = lastWordEnd = lineCount = 0;
				
		// current text mode
		i = this.textMode;
	
		do
		{
			// A marker at the start of a word switches the measuring mode for that word and the
			// words after it.
			if (text.indexOf('^', lastWordEnd) == lastWordEnd) i = 0;		
			else if (text.indexOf('#', lastWordEnd) == lastWordEnd) i = 1;
									
			wordEnd = text.indexOf(' ', lastWordEnd);

			if (wordEnd == -1) wordEnd = text.length();
			// A \r before the next space ends the word there.
			if ((lastBreakPos = text.indexOf('\r', lastWordEnd)) > -1 && lastBreakPos < wordEnd) wordEnd = lastBreakPos;
			
			String word = new String(text.substring(lastWordEnd, wordEnd));
			wordWidth = GameCanvas.textWidth(word, i);
			
			// Example: with width 100 and the line at 60, a 30-pixel word fits (90 < 100) and a
			// space brings the line to 92; a 40-pixel word would start a new line.
			if ((lineWidth + wordWidth) < (bounds.right - bounds.left))
			{
				line = line + word;
				lineWidth += wordWidth;
				
				if ((lineWidth + 2) < (bounds.right - bounds.left))
				{
					// add a space
					lineWidth += 2;
					line = line + " ";
				}
				
				if (wordEnd == lastBreakPos) 
				{
					newText[lineCount++] = new String(line);
	
					lineWidth = 0;
					line = "";
					// Together with the +1 below, this skips the \r and the character after it.
					wordEnd++;
				}
	
				lastWordEnd = wordEnd + 1;
			}
			else
			{
				// The current line is closed even if empty, so a word wider than the item sits
				// alone on the next line.
				newText[lineCount++] = new String(line);
				line = word;
	
				lineWidth = 0 + GameCanvas.textWidth(word, i);
				
				if ((lineWidth + 2) < (bounds.right - bounds.left))
				{
					// add a space
					lineWidth += 2;
					line = line + " ";
				}
				
				if (wordEnd == lastBreakPos) 
				{
					newText[lineCount++] = new String(line);
	
					lineWidth = 0;
					line = "";
					wordEnd++;
				}
				
				lastWordEnd = wordEnd + 1;
			}
		} while (wordEnd != text.length());
		
		// add the rest
		if (line.length() != 0) newText[lineCount++] = new String(line);
					
		this.lineCount = lineCount;
		lines = new String[this.lineCount];
		lineModes = new byte[this.lineCount];
				
		// apply mode
		i = this.textMode;
		// lineWidth is reused here as the line index.
		for (lineWidth = 0; lineWidth < this.lineCount; ++lineWidth)
		{
			if (newText[lineWidth].length() > 0)
			{
				if (newText[lineWidth].charAt(0) == '^')
				{
					i = 0;
					newText[lineWidth] = newText[lineWidth].substring(1);
				}
				else if (newText[lineWidth].charAt(0) == '#')
				{
					i = 1;
					newText[lineWidth] = newText[lineWidth].substring(1);
				}
			}
			
			lines[lineWidth] = newText[lineWidth];
			lineModes[lineWidth] = (byte) i;
		}
		
		// The loop ends only with wordEnd equal to the text length, so maxLength holds that
		// length.
		maxLength = wordEnd;
	
		System.gc();
	}

	public final void drawLines(Graphics g)
	{
		Rect clip;
		
		clip = new Rect(bounds);
		// bounds are relative to the screen and world origins, and the sums give device
		// coordinates.
		clip.move(screen.screen.left + screen.world.left, screen.screen.top + screen.world.top);
		if (!clip.clipAndTest(g)) return;
		
		// draw the lines from the image cache
		for (int i = 0; i < lineCount; ++i)
		{
			if (lineImages[i] != null) g.drawImage(lineImages[i], clip.left, clip.top + i * 11, Graphics.TOP|Graphics.LEFT);
		}
	}

	/**
	 * Draws the cached edit-text image. While editing, and in the visible phase of the blink, it
	 * adds a cursor 2 pixels wide and 11 pixels tall.
	 */
	private final void drawCursor(Graphics g)
	{
		Rect clip = new Rect(this.bounds);
		
		clip.move(screen.screen.left + screen.world.left, screen.screen.top + screen.world.top);

		if (!clip.clipAndTest(g)) return;
		
		g.drawImage(lineImages[0], clip.left, (clip.top + clip.bottom - 11)/2, Graphics.TOP|Graphics.LEFT);

		// draw the text cursor
		if ((flags & 2) != 0)
		{
			if (this.cursorVisible)
			{
				// The text image is centred, so the cursor x is the centring offset plus the width
				// of the text before the cursor: width 100, text 40 and prefix 12 give 30 + 12 =
				// 42 from the left edge.
				int cx = (this.bounds.getWidth() - GameCanvas.textWidth(text, this.textMode))/2;
				int w = GameCanvas.textWidth(this.text.substring(0, cursor), this.textMode);
				int x = cx + clip.left + w;
				int y = clip.top;

				g.setColor(0x6A0201);
				g.drawLine(x, y, x, y + 11);
				g.drawLine(x+1, y, x+1, y + 11);
			}
		}
		
		System.gc();
	}
	
	/**
	 * Draw the background sprite and the text of a selectable or animated item.
	 */
	private final void drawBody(Graphics g)
	{
		Rect clip, dest;
		
		clip = new Rect(bounds);
		clip.move(this.screen.screen.left + this.screen.world.left, this.screen.screen.top + this.screen.world.top);
		
		if (kind == 6)
		{
			// Items in state 0 are not drawn; state 1 is drawn once more and then drops to 0.
			if (animState <= 0) return;
	
			// Shifts the row left by the current slide distance.
			clip.move(-this.scrollOffset, 0);
	
			if (animState == 1) animState = 0;
		}

		dest = new Rect(clip);
		// Nothing is drawn unless intersect reports overlap with the screen rectangle.
		if (!dest.intersect(this.screen.screen)) return;
		
		if ((flags & 1) != 0)
		{
			if (spriteIds[1] > 0) g.drawImage(GameCanvas.images[spriteIds[1]], clip.left, (clip.top + clip.bottom)/2, Graphics.VCENTER|Graphics.LEFT);			
		}
		else
		{
			if (spriteIds[0] > 0) g.drawImage(GameCanvas.images[spriteIds[0]], clip.left, clip.top, Graphics.TOP|Graphics.LEFT);
		}
	
		if (kind == 9)
		{
			// With sprite 12 as the highlight, the first 16 pixels of the cached row are left out
			// so the sprite shows there.
			if (((flags & 1) != 0) && (spriteIds[1] == 12))
			{
				g.drawRegion(lineImages[0], 16, 0, lineImages[0].getWidth()-16, lineImages[0].getHeight(), 0, clip.left + 16, clip.top, Graphics.TOP|Graphics.LEFT);
			}
			else g.drawImage(lineImages[0], clip.left, clip.top, Graphics.TOP|Graphics.LEFT);			
		}
		else 
		{
			GameCanvas.drawText(text, clip.left + 20, (clip.top + clip.bottom - 11)/2,g,textMode);
		}
		
		System.gc();
	}
	
	/**
	 * Draws sprite slots 0 and then 1, both centred in the item, so slot 1 is layered over slot 0;
	 * a negative slot 0 skips both.
	 */
	private final void drawIcons(Graphics g)
	{
		if (spriteIds[0] < 0) return;
		
		Rect clip;
		
		clip = new Rect(bounds);
		
		clip.move(screen.screen.left + screen.world.left, screen.screen.top + screen.world.top);
		if (!clip.clipAndTest(g)) return;
		
		if (spriteIds[0] > 0 && GameCanvas.images[spriteIds[0]] != null) g.drawImage(GameCanvas.images[spriteIds[0]], (clip.left + clip.right)/2, (clip.top + clip.bottom)/2, Graphics.VCENTER|Graphics.HCENTER);
		if (spriteIds[1] > 0 && GameCanvas.images[spriteIds[1]] != null) g.drawImage(GameCanvas.images[spriteIds[1]], (clip.left + clip.right)/2, (clip.top + clip.bottom)/2, Graphics.VCENTER|Graphics.HCENTER);

		System.gc();
	}
	
	/**
	 * Only edit boxes consume keys; other kinds return 3. When processKey takes a key (any result
	 * other than 3) but changes neither the text nor the cursor, sound 8 is queued; the cache is
	 * then refreshed.
	 */
	public final int handleKey(int key)
	{
		switch (kind)
		{
			case 5:
			{
				String lastString = new String(text);
				int beforeCursor = cursor;
				int ret = processKey(key);

				if (lastString.compareTo(text) == 0 && beforeCursor == cursor && ret != 3)
				{
					GameCanvas.pendingSound = 8;
				}
			
				rebuildImages();	
				return ret;
			}
		}
		
		return 3;
	}
	
	/**
	 * Returns 3 for keys the box does not take and 4 for keys it consumed, including refused
	 * entries that only queue sound 8. Bit 4 moves back, deleting the previous character in free
	 * text. Bit 8 moves forward only in date and time boxes. The number bits enter characters from
	 * rows of GameCanvas.strings[59].
	 */
	private final int processKey(int key)
	{
		// Per-position digit limits for DD?MM?YYYY and HH?MM; entries at separator positions are
		// not read.
		char[] maxDate = new char[]{'3','1','9','1','2','9','2','0','9','9'};
		char[] minDate = new char[]{'0','1','0','0','1','0','1','0','0','0'};
		char[] maxTime = new char[]{'2','3','9','5','9'};
		char[] minTime = new char[]{'0','0','0','0','0'};

		// Keys are ignored unless editing was turned on with setEditing.
		if ((flags & 2) == 0)
		{
			System.gc();
			return 3;
		}
		// Bits 0x10 and 0x20 are handed back unconsumed, while bits 1 and 2 are swallowed.
		if ((key & 0x10) != 0) return 3;
		else if ((key & 0x20) != 0) return 3;
		else if ((key & 1) != 0) return 4;
		else if ((key & 2) != 0) return 4;
		
		if ((key & 4) != 0)
		{
			if (cursor == 0) GameCanvas.pendingSound = 8;
			else 
			{
				screen.dirtyFlags |= 2|4;
				
				// date: skip over the separators
				if ((options & 4) != 0)
				{
					// Date separators sit at positions 2 and 5, so moving back from 3 or 6 lands
					// on 1 or 4.
					if (cursor == 3 || cursor == 6)
					{
						cursor -= 2;
					}
					else
					{
						if ((cursor - 1) >= 0) cursor--;
					}
					
					return 4;
				}
				// time: skip over the separator
				else if ((options & 0x20) != 0)
				{
					if (cursor == 3)
					{
						cursor -= 2;
					}
					else
					{
						if ((cursor - 1) >= 0) cursor--;
					}
					
					return 4;
				}
				
				// Free text: removes the character before the cursor, so "abcd" with cursor 2
				// becomes "acd" with cursor 1.
				String lastString = text.substring(0, cursor - 1);
				String newString = lastString + text.substring(cursor, text.length());
				
				text = newString;
				
				cursor--;
				
				lastKeyTime = 0;
				lastKey = -1;	
				
				setText(newString);
			}
			
			return 4;
		}

		if ((key & 8) != 0)
		{
			// At the end of the text only the error sound is queued. For free text the cursor does
			// not move here, and 3 is returned.
			if (cursor + 1 > text.length()) GameCanvas.pendingSound = 8;
			else screen.dirtyFlags |= 2|4;
			
			if ((options & 4) != 0)
			{
				if (cursor == 1 || cursor == 4)
				{
					cursor += 2;
				}
				else
				{
					if ((cursor + 1) <= text.length()) cursor++;
				}
				
				return 4;
			}
			else if ((options & 0x20) != 0)
			{
				if (cursor == 1)
				{
					cursor += 2;
				}
				else
				{
					if ((cursor + 1) <= text.length()) cursor++;
				}
				
				return 4;
			}

			System.gc();
			return 3;
		}

		long t = System.currentTimeMillis();
		int thisKey = -1;
		
		// number keys select a row of the character table
		if ((key & 0x20000) != 0) thisKey = 10;
		else if ((key & 0x100) != 0) thisKey = 0;
		else if ((key & 0x200) != 0) thisKey = 1;
		else if ((key & 0x400) != 0) thisKey = 2;
		else if ((key & 0x800) != 0) thisKey = 3;
		else if ((key & 0x1000) != 0) thisKey = 4;
		else if ((key & 0x2000) != 0) thisKey = 5;
		else if ((key & 0x4000) != 0) thisKey = 6;
		else if ((key & 0x8000) != 0) thisKey = 7;
		else if ((key & 0x10000) != 0) thisKey = 8;
		else if ((key & 0x40000) != 0) thisKey = 9;
		else if ((key & 0x80000) != 0) return 4;
		
		// the text is full, only cycling the last letter is allowed
		if (cursor == maxLength)
		{
			// A full box refuses the key unless it is a repeat of the same key within 1200 ms in a
			// cycling box.
			if ((t - this.lastKeyTime) >= 1200 
			|| thisKey != lastKey
			|| (options & 4) != 0
			|| (options & 0x20) != 0
			|| (options & 8) != 0)
			{
				thisKey = -1;	
				
				if (System.currentTimeMillis() > lastErrorTime + 500)
				{
					GameCanvas.pendingSound = 8;
					lastErrorTime = System.currentTimeMillis();
				}
			}
		}
		
		if (thisKey == -1)
		{
			System.gc();
			return 3;
		}
		
		StringBuffer s;
	
		// The same key within 1200 ms in a cycling box replaces the character just entered with
		// the next one in the row, wrapping around: a row "abc2" gives a, b, c, 2, a.
		if ((t - this.lastKeyTime) < 1200 
		&& thisKey == lastKey
		&& (options & 4) == 0
		&& (options & 0x20) == 0
		&& (options & 8) == 0)
		{
			/* cycle the last letter */
			s = new StringBuffer(text);
			
			if ((options & 2) != 0)
			{
				// keys 1 and 0 don't cycle, the last character of a row is left out
				if (thisKey != 0 && thisKey != 10)
				{
					// A row of length 5 cycles through indices 0 to 3 here.
					cycleIndex = (cycleIndex + 1) % (GameCanvas.strings[59][thisKey].length() - 1);
					s.setCharAt(this.cursor - 1, GameCanvas.strings[59][thisKey].charAt(cycleIndex));
					setText(s.toString());
					this.lastKeyTime = t;
				}
			}
			else
			{
				cycleIndex = (cycleIndex + 1) % GameCanvas.strings[59][thisKey].length();
	
				s.setCharAt(this.cursor - 1, GameCanvas.strings[59][thisKey].charAt(cycleIndex));
				setText(s.toString());
	
				this.lastKeyTime = t;
			}
		}
		else /* insert the first letter */
		{
			// Prefix up to the cursor; date and time boxes overwrite the character at the cursor,
			// while other boxes insert.
			String lastString = text.substring(0, cursor);
	
			if ((options & 4) != 0)
			{
				// Date boxes take the last character of the key's row.
				char c = GameCanvas.strings[59][thisKey].charAt(GameCanvas.strings[59][thisKey].length() - 1);
				char last = '0';
				
				if (cursor > 0) last = lastString.charAt(cursor - 1);
				
				// Positions 0, 3, 6 and 9 are checked on their own against the limits; for
				// example, a 4 as the first day digit exceeds 3 and is refused.
				if (cursor % 3 == 0) 
				{
					if (c > maxDate[cursor])
					{
						GameCanvas.pendingSound = 8;
						return 4;
					}
					else if (c < minDate[cursor])
					{
						GameCanvas.pendingSound = 8;
						return 4;
					}
				}
				else if (cursor % 3 == 1)
				{	
			    	// Positions 1, 4 and 7 depend on the digit before them. After a day tens of 3
			    	// only 0 or 1 may follow, and after 0 only 1 or more, so day 00 and day 32
			    	// cannot be typed. After a month tens of 1 the unit may be at most 2.
			    	if (last == maxDate[cursor - 1] && c > maxDate[cursor])
				   	{
						GameCanvas.pendingSound = 8;
						return 4;
				    }
					else if (last == minDate[cursor - 1] && c < minDate[cursor])
					{
						GameCanvas.pendingSound = 8;
						return 4;
					}

				}

				lastString = lastString + c;
				setText(lastString + text.substring(this.cursor + 1, text.length()));

				// Steps over the separator after the day and month digits.
				if (cursor == 1 || cursor == 4)
				{
					cursor += 2;
				}
				else
				{
					cursor++;
				}
				
				// Points at the row's last character, which was just entered.
				cycleIndex = GameCanvas.strings[59][thisKey].length() - 1;
				lastKey = thisKey;
				lastKeyTime = t;
				cursorVisible = false;
			}
			else if ((options & 0x20) != 0 && thisKey != 9)
			{
				// Row 9 is not accepted in time boxes, which otherwise take the last character of
				// the key's row.
				char c = GameCanvas.strings[59][thisKey].charAt(GameCanvas.strings[59][thisKey].length() - 1);
				char last = '0';

				if (cursor > 0) last = lastString.charAt(cursor - 1);
				
				// Hour tens may be at most 2 and minute tens at most 5; after an hour tens of 2
				// the unit may be at most 3.
				if (cursor % 3 == 0) 
				{
					if (c > maxTime[cursor])
					{
						GameCanvas.pendingSound = 8;
						return 4;
					}
					else if (c < minTime[cursor])
					{
						GameCanvas.pendingSound = 8;
						return 4;
					}
				}
				else if (cursor == 1)
				{	
			    	if (last == maxTime[cursor - 1] && c > maxTime[cursor])
				   	{
						GameCanvas.pendingSound = 8;
						return 4;
				    }
					else if (last == minTime[cursor - 1] && c < minTime[cursor])
					{
						GameCanvas.pendingSound = 8;
						return 4;
					}

				}

				lastString = lastString + c;
				setText(lastString + text.substring(this.cursor + 1, text.length()).toString());

				if (cursor == 1)
				{
					cursor += 2;
				}
				else
				{
					cursor++;
				}
				
				cycleIndex = GameCanvas.strings[59][thisKey].length() - 1;
				lastKey = thisKey;
				lastKeyTime = t;
				cursorVisible = false;
			}
			else if ((options & 8) != 0)
			{
				lastString = lastString + GameCanvas.strings[59][thisKey].charAt(GameCanvas.strings[59][thisKey].length() - 1);
				setText(lastString + text.substring(cursor, text.length()).toString());
				
				cursor++;
				cycleIndex = GameCanvas.strings[59][thisKey].length() - 1;
				lastKey = thisKey;
				lastKeyTime = t;
				cursorVisible = false;
			}
			else if ((options & 1) != 0 || ((options & 2) != 0 && thisKey != 0 && thisKey != 10))
			{
				lastString = lastString + GameCanvas.strings[59][thisKey].charAt(0);
				setText(lastString + text.substring(cursor, text.length()).toString());
				
				cursor++;
				cycleIndex = 0;
				lastKey = thisKey;
				lastKeyTime = t;
				this.cursorVisible = false;
			}
		}

		this.screen.dirtyFlags |= 2|4;
		
		return 4;
	}

	/**
	 * Refreshes the cached images and the timed state for the item's kind. An image is drawn only
	 * when its cache entry is null, so the fresh arrays from setText are what trigger redraws
	 * after a text change.
	 */
	public final void rebuildImages()
	{
		if (kind == 4)
		{
			Rect screen = this.screen.screen;
			Rect bounds;
			Graphics g;
			int dummy, dest;

			bounds = new Rect(this.bounds);
			bounds.move(this.screen.screen.left + this.screen.world.left, this.screen.screen.top + this.screen.world.top);

			// drop the images of the lines above the screen
			for (dummy = 0; dummy < this.lineCount && bounds.top + dummy*11 < (screen.top - 11); ++dummy) 
			{
				lineImages[dummy] = null;
			}
			
			// render at most 10 lines
			if ((dest = dummy + 10) > this.lineCount) dest = this.lineCount;
			
			for (; dummy < dest; ++dummy)
			{
				if (lineImages[dummy] == null)
				{
					int x, y, w;
					
					w = GameCanvas.textWidth(this.lines[dummy], this.lineModes[dummy]);
					
					// Alignment 4 left-aligns the line; any other value centres it.
					if (alignment == 4) x = 0;
					else x = (this.bounds.getWidth() - w)/2;
					y = 0;	
					
					lineImages[dummy] = Image.createImage(this.bounds.getWidth(), 11);
					g = lineImages[dummy].getGraphics();
					g.setColor(0xFFD0BA9B);
					g.fillRect(0, 0, this.bounds.getWidth(), 11);
					GameCanvas.drawText(this.lines[dummy], x, y, g, this.lineModes[dummy]);
				}
			}
			
			for (; dummy < this.lineCount; ++dummy) lineImages[dummy] = null;			
		}
		else if (kind == 9)
		{
			if (lineImages[0] == null)
			{
				Graphics g;
				int x, w;

				int mode = 1;
				
				// Rows of stages 74 and 75 get an icon column centred at x 28.
				if (screen.stageId == 74 
				|| screen.stageId == 75) mode = 2;

				lineImages[0] = Image.createImage(bounds.getWidth(), bounds.getHeight());
				g = lineImages[0].getGraphics();
				
				g.setColor(0xFFD0BA9B);
				g.fillRect(0, 0, bounds.getWidth(), bounds.getHeight());
			
				if (mode == 2)
				{
					if (GameCanvas.images[16] != null) g.drawImage(GameCanvas.images[16], 28, bounds.getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);
					if (spriteIds[3] > 0) g.drawImage(GameCanvas.images[spriteIds[3]], 28, bounds.getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);
				}
				
				x = 0;
				w = GameCanvas.textWidth(text, 1);
				
				// Bit 1 centres the text and bit 4 starts it at 20; otherwise it starts at 0.
				if ((alignment & 1) != 0) x = (bounds.getWidth() - w)/2;
				else if ((alignment & 4) != 0) x = 20;
				
				String s = text;
				
				// shorten the text and append an ellipsis if it doesn't fit
				if ((mode == 2 || screen.stageId == 14) && (w > (bounds.getWidth() - x))) 
				{
					int len;
						
					len = text.length() - 1;
					
					// Drops characters from the end until the text fits with 6 pixels kept back;
					// with width 120 and x 20, the kept text is at most 94 wide.
					while (w > ((bounds.getWidth() - x) - 6))
					{
						w -= GameCanvas.textWidth(text.substring(len, len + 1), 1);
						--len;
					}
					
					s = new String(text.substring(0, len + 1) + "...");
				}
	
				GameCanvas.drawText(s, x, (bounds.getHeight() - 11)/2, g, textMode);
			}
		}
		else if (kind == 6)
		{
			if (this.animState == 4)
			{
				// Half the milliseconds since screen.timeMark go to GameCanvas.easeValue with
				// bounds.left; the slide stops at bounds.left - 14.
				this.scrollOffset = GameCanvas.easeValue(bounds.left, (System.currentTimeMillis() - screen.timeMark)*100/200);
			
				if (this.scrollOffset >= bounds.left - 14) 
				{
					scrollOffset = bounds.left - 14;
					this.animState = 3;
				
					/* force others to forward their states to next value */
					for (int i = 0; i < screen.spriteCount; ++i)
					{
						if (screen.sprites[i].animState != 3)
						{
							// Items sliding back jump to their final frame, and every other item
							// not in state 3 is reset to offset 0.
							if (screen.sprites[i].animState == 2) screen.sprites[i].animState = 1;
							screen.sprites[i].scrollOffset = 0;
						}
					}
				}
				
				screen.dirtyFlags |= 4;
			}
			else if (animState == 3)
			{
				this.scrollOffset = bounds.left - 14;
				
				// Clearing the mark once lets setHighlighted accept kind 6 changes again.
				if (screen.timeMark != 0)
				{
					screen.timeMark = 0;
					screen.dirtyFlags |= 4;
				}				
				
			}
			else if (this.animState == 2)
			{
				// Slides back from bounds.left - 14 toward 0 along the same curve; reaching 0
				// moves the item to state 1 for one last draw.
				this.scrollOffset = (bounds.left - 14) - GameCanvas.easeValue(bounds.left, (System.currentTimeMillis() - screen.timeMark)*100/200);								
				
				if (scrollOffset <= 0) 
				{
					scrollOffset = 0;
					this.animState = 1;
				}
				
				screen.dirtyFlags |= 4|1;
			}
			else if (animState == 1)
			{
				this.scrollOffset = 0;
				screen.dirtyFlags |= 4|1;
			}
			
			if (lineImages[0] == null)
			{
				Graphics g;

				lineImages[0] = Image.createImage(bounds.getWidth(), bounds.getHeight());
				g = lineImages[0].getGraphics();
				
				GameCanvas.drawText(text, 20, (bounds.getHeight() - 11)/2, g, textMode);				
			}
		}
		else if (kind == 5)
		{
			long t = System.currentTimeMillis();
			
			// A recently entered character keeps the cursor hidden for 1200 ms; after that the
			// cursor shows and blinking restarts from now.
			if (lastKeyTime > 0)
			{
				if ((t - lastKeyTime) > 1200)
				{
					cursorVisible = true;
					lastKeyTime = 0;
					blinkTime = t;
					screen.dirtyFlags |= 2|4;	
				}
			}
			else if ((t - blinkTime) > 500)
			{
				// Otherwise the cursor toggles every 500 ms.
				cursorVisible = !cursorVisible;
				blinkTime = t;
				screen.dirtyFlags |= 2|4;
			}
			
			if ((options & 0x20) != 0)
			{
				// isValidTime returns true for text that is not a valid time. animState follows
				// that result, 1 for invalid and 0 for valid, and each change sets dirty bit 32.
				if (isValidTime())
				{
					if (animState == 0)
					{
						animState = 1;						
						screen.dirtyFlags |= 32;
					}
				}
				else if (animState == 1)
				{
					animState = 0;
					screen.dirtyFlags |= 32;
				}
			}		
						
			if (lineImages[0] == null)
			{
				Graphics g;
				int x, w;

				lineImages[0] = Image.createImage(bounds.getWidth(), 11);
				g = lineImages[0].getGraphics();
				
				g.setColor(0xFFD0BA9B);
				g.fillRect(0, 0, bounds.getWidth(), 11);
			
				w = GameCanvas.textWidth(text, textMode);
				// Centres the text with the same offset drawCursor uses for the cursor.
				x = (bounds.getWidth() - w)/2;
	
				GameCanvas.drawText(text, x, 0, g, textMode);				
			}		
		}
		
		System.gc();
	}
	
	/**
	 * Returns false only when the text of a date edit box holds a valid date.
	 */
	public final boolean isValidDate()
	{
		if (kind == 5 && (options & 4) != 0)
		{
			String ts;
			int day, month, year;
		
			try 
			{
				// Reads DD, MM and YYYY from fixed positions without checking the separator
				// characters; a non-numeric part counts as invalid.
				ts = text.substring(0, 2);
				day = Integer.valueOf(ts);
		
				ts = text.substring(3, 5);
				month = Integer.valueOf(ts);
				
				ts = text.substring(6);
				year = Integer.valueOf(ts);
			} 
			catch (NumberFormatException e) { return true; }
		
			if (day < 1 || day > 31) return true;
		
			if (month < 1 || month > 12) return true;
					
			if (year < 1000 || year > 2099) return true;
		
			int leap = 0;
		
			// Gregorian leap rule: 2000 and 2024 are leap years but 1900 is not, so 29?02?1900 is
			// rejected.
			if (year % 4 == 0 && !(year % 100 == 0 && year % 400 != 0)) leap = 1;
		
			if (month == 2) { if (day > (28 + leap)) return true; }
			else if (day == 31)
			{
				// Months without a 31st: even months before August (4 and 6, with February handled
				// above) and odd months from August on (9 and 11).
				if ((month < 8 && (month % 2) == 0) || (month >= 8 && (month % 2) == 1)) return true;
			}
			
			System.gc();
			return false;		
		}
		
		// Boxes that are not date boxes always report true.
		return true;	
	}

	/**
	 * Returns false only when the text of a time edit box holds a valid time.
	 */
	public final boolean isValidTime()
	{
		if (kind == 5 && (options & 0x20) != 0)
		{
			String ts;
			int hour, minute;
		
			try
			{
				// Reads HH and MM at positions 0-1 and 3-4; a non-numeric part counts as invalid.
				ts = text.substring(0, 2);
				hour = Integer.valueOf(ts);
		
				ts = text.substring(3, 5);
				minute = Integer.valueOf(ts);
			} 
			catch (NumberFormatException e) { return true; }
		
			if (hour < 0 || hour > 23) return true;
		
			if (minute < 0 || minute > 59) return true;
			
			System.gc();
			return false;		
		}
		
		// Boxes that are not time boxes always report true.
		return true;	
	}
	
}
