/*
 * Loads sprite data from binary resources into shared static tables, then animates and draws
 * single sprites from those tables. loadSprites fills partTable, frameBoxes, frameData and
 * frameCounts for each sprite id of a stage. Each instance picks a set (spriteSet) and a sequence,
 * copies that sequence's frame numbers into frameIndices, and steps through them with advanceFrame
 * or cycleFrame at the per-frame delay stored in the data. Every frame change or flip recomputes
 * the cached boxes in boxValues, which the getMin and getBox accessors read. draw builds the
 * current frame from its image parts in Game.images, offset by the camera, and create needs the
 * tables loaded first.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite implements GameResources
{

	//---------------------------------------------------------------------
	public int   frameIndex;
	/**
	 * Calls counted since the last frame step; tick resets it to 0 when it reaches the frame's
	 * delay.
	 */
	public int   tickCount;
	
	public byte   kind;
	public byte   type;
	public int    posX;   
	public int    posY;
	public int    anchorX;
	public int    anchorY;

	public boolean    active;
	public boolean    visible;
	private byte   paused = 0;  
	public int    extra;
	public int    spare;
	public int    spriteSet; 
	public int    sequence;            
	public boolean    flipX;
	public boolean    flipY;
	public byte   flipBits;
	/**
	 * Frame numbers of the current sequence in play order, copied out of frameData by fillFrames.
	 */
	public int[]  frameIndices;
	public int    startFrame;
	public AnimatedSprite parent;  
	public byte[] rawData;
	public short[] shortData;  
	/**
	 * Two boxes of the current frame, each stored as x1, y1, x2, y2; the accessors read indices 0
	 * to 3 for type 1 and indices 4 to 7 for any other type.
	 */
	private short[] boxValues = new short[8];
	
	/**
	 * Per sprite id and frame: groups of four shorts giving the image index, transform bits, x
	 * offset and y offset of each part.
	 */
	public static short[][][]   partTable;	
	/**
	 * Per sprite id: eight box bytes per frame, stored back to back, so frame f starts at f * 8.
	 */
	public static byte[][] frameBoxes;	
	/**
	 * Per sprite id and sequence: byte pairs holding a frame number and a delay in ticks.
	 */
	public static byte[][][] frameData;	
	/**
	 * Per sprite id: the number of entries in each sequence.
	 */
	public static short[][]  frameCounts;

    public final void setAnchor(int x, int y) {
			this.anchorX = x;
			this.anchorY = y;
	}
	    

    /**
     * The four tables are replaced, sized by nFrames and indexed by sprite id, so every id listed
     * for stage tIdx must be below nFrames. Each id is read from /sprite/<name>.bin, with the name
     * looked up in resourceNames; an exception ends the loop and is only printed.
     */
    public static void loadSprites(int tIdx,int nFrames)
    {
        partTable = new short[nFrames][][];
        frameBoxes = new byte[nFrames][];
        frameData = new byte[nFrames][][];
        frameCounts = new short[nFrames][];

        DataInputStream oneIn = null;
        try
        {
            for(int i = 0; i < stageSpriteIds[tIdx].length; i++)
            {
                oneIn = new DataInputStream(
                        "aa".getClass().getResourceAsStream("/sprite/"+resourceNames[stageSpriteIds[tIdx][i]]+".bin"));

                readSpriteData(oneIn,stageSpriteIds[tIdx][i]);
                oneIn.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expected layout: a frame count; for each frame a part count, four shorts per part and eight
     * box bytes; then a sequence count; for each sequence a length followed by one frame-number
     * and delay byte pair per entry. For example, frame 2 with 2 parts reads 8 shorts and fills
     * bytes 16 to 23 of frameBoxes.
     */
    private static void readSpriteData(DataInputStream in, int id)
    {
        int blockCount;
        int shortCount;
        try
        {
            int i, b;
            
            b = in.readByte();
            frameBoxes[id] = new byte[b << 3];
            partTable[id] = new short[b][];
            
            for (i = 0; i < b; i++) {
                try {
                    // The stored count is in parts; shifting left by two turns it into shorts,
                    // four per part.
                    blockCount = in.readByte() << 2;
                    int boxOffset = i << 3;
                        
                    partTable[id][i] = new short[blockCount];
                    readShorts(in, partTable[id][i], 0, blockCount);
                    
                    readBytes(in, frameBoxes[id], boxOffset, 8);
                }
                catch (Exception e) {}
            }

            b = in.readByte();
            frameData[id] = new byte[b][];	  
            frameCounts[id] = new short[b];

            for (i = 0; i < b; i++) {
                int animLength = in.readByte();
                // Each entry takes two bytes, so a sequence of 5 entries reads 10 bytes.
                shortCount = (animLength) << 1;
                frameCounts[id][i] = (short) animLength;	
                frameData[id][i] = new byte[shortCount];
                readBytes(in, frameData[id][i], 0, shortCount);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
	
	//---------------------------------------------------------------------
   private static int readShorts(DataInputStream in, short[] out, int offset, int count)
    {
        // Returns count on success and -1 if any read throws, so a short stream gives -1 instead
        // of an exception; the callers here ignore the result.
        try {
            for (int i = 0; i < count; i++)
                out[offset + i] = in.readShort();
            
            return count;
        } catch (Exception ex) {
            return -1;
        }
    }
	
    /**
     * Byte version of readShorts, with the same -1 result on failure.
     */
    private static int readBytes(DataInputStream in, byte[] out, int offset, int count)
    {
        try {
            for (int i = 0; i < count; i++)
                out[offset + i] = in.readByte();
            
            return count;
        } catch (Exception ex) {
            return -1;
        }
    }
	
    /**
     * Returns the frame number of entry k of sequence j for sprite id i, taken from the even byte
     * of the entry's pair, or -1 when j or k is out of range.
     */
    private static int getFrameValue(int i, int j, int k)
    {
        if ((j < 0) || (j >= frameCounts[i].length)) return -1;
        if ((k < 0) || (k >= frameCounts[i][j])) return -1;

        return frameData[i][j][k << 1];
    }

	//---------------------------------------------------------------------
    private final void updateBox(int spriteIdx, boolean mirrorX, boolean mirrorY)
    {
        // copy the current frame's bounding boxes
        for (int i = 0; i < 8; ++i)
            this.boxValues[i] = frameBoxes[spriteIdx][(frameIndices[this.frameIndex] * 8) + i];

        // Negating the x values would leave the left edge holding the larger number, so each box's
        // two x values are swapped back. For example, a box from x = -10 to 6 becomes 10 and -6,
        // then -6 to 10.
        if (mirrorX)
        {
            for (int i = 0; i < 8; i += 2)
                this.boxValues[i] = (short) (this.boxValues[i] * -1);

            this.boxValues = swap(this.boxValues, 0, 2);
            this.boxValues = swap(this.boxValues, 4, 6);
        }

        // The same is done for the y values at odd indices, so indices 1 and 5 stay the top edge.
        if (mirrorY)
        {
            for (int i = 1; i < 8; i += 2)
                this.boxValues[i] = (short) (this.boxValues[i] * -1);

            this.boxValues = swap(this.boxValues, 1, 3);
            this.boxValues = swap(this.boxValues, 5, 7);
        }
    }

	//---------------------------------------------------------------------
	private static short[] swap(short[] arr, int i, int j)
    {
		// Swaps in place and returns the same array, so the reassignments in updateBox keep the
		// same object.
		short tmp = arr[i];
		
		arr[i] = arr[j];
		arr[j] = tmp;
		
		return arr;
	}

	//---------------------------------------------------------------------
	 public final void setPosition(int px, int py) {
                this.posX = px;
                this.posY = py;
		}

    /**
     * An axis whose lock flag is set is left unchanged; moveByStep follows the same rule using the
     * sprite's own step.
     */
    public final void move(int dx, int dy) {
		if (!this.lockX)
			this.posX += dx;
		
		if (!this.lockY)
			this.posY += dy;
	}

    public final void moveByStep() {
		if (!this.lockX)
			this.posX += this.stepX;
		
		if (!this.lockY)
			this.posY += this.stepY;
	}

	//---------------------------------------------------------------------
    public final void advanceX() {
			// Unlike moveByStep, this applies stepX whatever the value of lockX.
			this.posX += this.stepX;
	}

	//---------------------------------------------------------------------
    public final void toggleFlip(int type) {

        // Type 1 flips horizontally and records the state in flipBits (1 when flipped). Type 2
        // flips vertically and leaves flipBits alone. Any other value flips nothing, but the boxes
        // are still recomputed for the current frame.
        switch (type) {
            case 1:
                this.flipX = !this.flipX;

                if(!this.flipX)
                    this.flipBits = 0x00;
                else
                    this.flipBits = 0x01;

            break;

            case 2:
                this.flipY = !this.flipY;
                break;
        }
		
		updateBox(this.spriteSet, this.flipX, this.flipY);
	}

	//---------------------------------------------------------------------
    public final void draw(Graphics g) {
        try {
		    // World position minus camera position gives the screen origin that every part is
		    // offset from.
		    int baseX = this.posX - Camera.x;
		    int baseY = this.posY - Camera.y;
		    int x, y;
		    int trans;

			short[] parts = partTable[this.spriteSet][this.frameIndices[this.frameIndex]];
			
			int imageWidth, imageHeight;
			
			// Each part takes four shorts: image index, transform bits, x offset and y offset.
			for (int i = 0; i < parts.length; i += 4) {
				int partTrans = parts[i + 1];
				//Check if sprite is visible before moving on.
				if (this.visible == true) {
					
					imageWidth = Game.images[this.spriteSet][parts[i]].getWidth();
					imageHeight = Game.images[this.spriteSet][parts[i]].getHeight();
					
					// Flipping the whole sprite mirrors the part's offset about the sprite origin
					// and toggles the part's own mirror bit, so the image is reversed as well.
					if (this.flipX == true) {
						x = baseX - parts[i + 2];
						partTrans = partTrans ^ 1;
					}
					else
						x = baseX + parts[i + 2];
					if (this.flipY == true) {
						y = baseY - parts[i + 3];
						partTrans = partTrans ^ 2;
					}
					else
						y = baseY + parts[i + 3];
					// Parts are anchored at their top-left corner, so a mirrored part is shifted
					// back by its size to cover the mirrored span. For example, offset 5 and width
					// 8 under flipX give x = baseX - 5, then bit 1 makes x -= 8, so the part
					// covers baseX - 13 to baseX - 5. With bit 4 (a quarter turn), height is used
					// along x and width along y, and the x shift applies when bit 1 is clear.
					if ((partTrans & 4) != 0) {
						if ((partTrans & 1) == 0)
							x -= imageHeight;
						if ((partTrans & 2) != 0)
							y -= imageWidth;
					}
					else {
						if ((partTrans & 1) != 0)
							x -= imageWidth; 
						if ((partTrans & 2) != 0)
							y -= imageHeight;
					}
					//Map the part's flip bits to a drawRegion transform.
					switch (partTrans) {
					// Results are MIDP Sprite transform constants: bit 1 alone becomes
					// TRANS_MIRROR (2), and bit 2 alone becomes TRANS_MIRROR_ROT180 (1), which is
					// a vertical flip. Both bits together become TRANS_ROT180 (3), and the cases
					// with bit 4 map to the rotation constants 5, 4, 7 and 6.
					case 0:
						trans = 0;break;
					case 1:
                        trans = 2;break;
                    case 2:
                        trans = 1;break;
					case 3:
						trans = 3;break;
					case 4:
						trans = 5;break;
					case 5:
						trans = 4;break;
					case 6:
						trans = 7;break;
					case 7:
						trans = 6;break;
					default:
						trans = partTrans;
						break;
					}
                    // Untransformed parts use plain drawImage; all others go through drawRegion
                    // over the whole image.
                    if(trans == 0) {
                        g.drawImage(Game.images[this.spriteSet][parts[i]], x, y, Graphics.LEFT | Graphics.TOP);
                    } else {
					    g.drawRegion(
							Game.images[this.spriteSet][parts[i]],
							0, 0,
							imageWidth, imageHeight,
							trans,
							x, y,
                            Graphics.LEFT | Graphics.TOP);
                    }
				}	
			}
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}

	//---------------------------------------------------------------------
    private boolean tick(int delay) {

        // Returns true once every delay calls and restarts the count. With delay 3, the first two
        // calls return false and the third returns true; a delay of 0 or 1 makes every call true.
        // Nothing advances while paused is nonzero.
        if(this.paused == 0) {
            this.tickCount++;

            if (this.tickCount >= delay) {
                this.tickCount = 0;
                
                return true;
            }
        }
        
        return false;
    }

	public int stepX;
	public int stepY;
	private boolean lockX;
	private boolean lockY;

	//---------------------------------------------------------------------
    public final void setSequence(int newSequence, int startIndex) {

			// The new frame list is sized from frameCounts and filled from frameData. tickCount is
			// kept as it was, so the first step of the new sequence can come sooner than its
			// delay.
			this.frameIndices = new int[frameCounts[this.spriteSet][newSequence]];
			fillFrames(this.spriteSet, newSequence, this.frameIndices);
            			
			this.startFrame = startIndex;            
			this.sequence = newSequence;
			this.frameIndex = startIndex;
			
			// The boxes must follow the new current frame.
			updateBox(this.spriteSet, this.flipX, this.flipY);
	}

	//---------------------------------------------------------------------
	private void fillFrames(int spriteIndex, int sequenceIndex, int[] frameIndices) {
        for(int j = 0; j < frameCounts[spriteIndex][sequenceIndex]; j++) { 
           frameIndices[j] = getFrameValue(spriteIndex, sequenceIndex, j);
        }
	}

	//---------------------------------------------------------------------
	public final boolean advanceFrame()
    {
		boolean animComplete = false;

            // Plays the sequence once. On the last entry the index stays put and true is returned
            // each time that entry's delay elapses; earlier steps return false.
            if (this.active && tick(getFrameDelay(this.sequence, this.frameIndex))) {
                    if (this.frameIndex >= this.frameIndices.length - 1) {
                        this.frameIndex = this.frameIndices.length - 1;
                        animComplete = true;
                    }
                    else
                    {
                        this.frameIndex++;
                    }
            }
		
		updateBox(this.spriteSet, this.flipX, this.flipY);
		return animComplete;
	}

	//---------------------------------------------------------------------
    public final void cycleFrame()
    {
		// Looping version of advanceFrame: after the last entry, playback wraps to entry 0 and
		// nothing is reported.
		if (this.active && tick(getFrameDelay(this.sequence, this.frameIndex)))
        {
                    this.frameIndex++;
                    
                    if (this.frameIndex >= this.frameIndices.length)
                        this.frameIndex = 0;
		}
		
		updateBox(this.spriteSet, this.flipX, this.flipY);
	}

	//---------------------------------------------------------------------
    private int getFrameDelay(int i, int frameIdx)
    {
        // The delay is the odd byte of the entry's pair. Here i is a sequence index of this
        // sprite's set and frameIdx is a position within that sequence.
        return frameData[this.spriteSet][i][(frameIdx << 1) + 1];
    }

	//---------------------------------------------------------------------
	private AnimatedSprite(int spriteSet, int px, int py, byte type) {
    // startFrame is still 0 at this point, so the first frames come from sequence 0 of the
    // spriteSet argument, read before the field is set. The tables filled by loadSprites must
    // already hold this set.
    this.frameIndices = new int[frameCounts[spriteSet][0]];
    fillFrames(spriteSet, this.startFrame, this.frameIndices);

            this.active = true;
            this.visible = true;
            this.spriteSet = spriteSet;
            this.type = type;
            this.anchorX = 0;
            this.anchorY = 0;
            
            setPosition(px, py);
            // Overrides the zeros assigned just above.
            setAnchor(2, 2);
            updateBox(this.spriteSet, this.flipX, this.flipY);
	}

	//---------------------------------------------------------------------
    public final int getMinX(int type)
    {
        // Type 1 reads the first box and every other value reads the second. After a horizontal
        // flip this is still the left edge, because updateBox swaps the x values.
        return this.boxValues[(type == 1) ? 0 : 4];
    }

    public final int getBoxWidth(int type)
    {
            // abs keeps the size non-negative whichever order the two edges are stored in.
            return Math.abs( this.boxValues[(type == 1) ? 2 : 6] - this.boxValues[(type == 1) ? 0 : 4] );
    }

    public final int getMinY(int type)
    {
            return this.boxValues[(type == 1) ? 1 : 5];
    }

    public final int getBoxHeight(int type)
    {
            return Math.abs( this.boxValues[(type == 1) ? 3 : 7] - this.boxValues[(type == 1) ? 1 : 5] );
    }

	//---------------------------------------------------------------------
	//A negative extraElements removes that many elements at insertIndex.
    public final static AnimatedSprite[] insertAt(AnimatedSprite[] originalArray, int insertIndex, int extraElements)
    {
        AnimatedSprite[] result;
        int previousLength = originalArray.length;

        // A positive extraElements leaves null slots at insertIndex. For example, length 5 with +2
        // at index 1 gives seven slots: element 0 is copied and elements 1 to 4 move to slots 3 to
        // 6. With -2 at index 1 there are three slots, holding elements 0, 3 and 4.
        result = new AnimatedSprite[previousLength + extraElements];

        System.arraycopy(originalArray, 0, result, 0, insertIndex);

        if (extraElements > 0)
            System.arraycopy(originalArray, insertIndex, result, insertIndex + extraElements, previousLength - insertIndex);
        else
            System.arraycopy(originalArray, insertIndex - extraElements, result, insertIndex, previousLength + extraElements - insertIndex);
            
        return result;
    }
    
	//---------------------------------------------------------------------
    public final static AnimatedSprite create(int spriteSet, int px, int py, byte type)
    {
        // This is the only way to build an instance, since the constructor is private.
        return new AnimatedSprite(spriteSet, px, py, type);
    }
    
    //---------------------------------------------------------------------
}
