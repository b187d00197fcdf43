package unnamed;

public final class ByteText
{
	// Copy Strings, Chars & Numbers between different formats
	private static int copyChars(byte srcChars[], int srcIndex, byte destChars[], int destIndex, short size, int sourceEnc, int destEnc)
	{
		// Byte count written: two bytes per char for a Unicode destination, one otherwise. For
		// example 5 chars into Unicode give 10.
		int count = destEnc == 0? size << 1 : size;
		int i;
		
		// same layout on both sides, a block copy is enough.
		if(sourceEnc == destEnc || (sourceEnc == 1 && destEnc != 0))
		{
			System.arraycopy(srcChars, srcIndex, destChars, destIndex, count); 
		}
		else	// otherwise every source byte is written as a two-byte char
		{
			// Only this branch reads exactly size source bytes. The block copy above reads count
			// bytes, which is twice size when both sides are Unicode.
			for(i = srcIndex; i < srcIndex + size; i++) // size times
			{
				int c = srcChars[i] & 0x00FF;
				
				if(c > 127) // codes above 127 are mapped to their wide char
				{
					c = Log.decodeChar((short)c);
				}
				
				// High byte first, matching the big-endian read in charAt.
				destChars[destIndex++] = (byte)(c >> 8);
				destChars[destIndex++] = (byte)(c);
			}
		}
				
		return count;
	}
	
	/**
	 * Chars start at data[offset]. A Unicode string uses count*2 bytes and an ASCII one uses count
	 * bytes.
	 */
	byte data[];
	int offset;
	short count;
	
	// bit [0:6], encoding format: 0 - unicode; 1 - ascii
	byte flags;

	public ByteText()
	{
	}

	/**
	 * Builds a read-only ASCII text. Chars above 127 are mapped to a one-byte code as setChar does,
	 * and the length is cut to a short.
	 */
	public ByteText(String str)
	{
		flags = 1;
		offset = 0;
		count = (short)str.length();
		this.data = new byte[count];
		
		for(int i = 0; i < count; i++)
		{   
			this.data[i] = (byte)Log.encodeChar((short)str.charAt(i));
		}
	}
	
	/**
	 * Writable and Unicode (low bits 0). The byte size is capacity*2, and nothing here grows it,
	 * so appends beyond capacity overflow the array.
	 */
	public ByteText(int capacity)
	{
		flags = (byte)0x80;
		this.data = new byte[capacity << 1];
		this.offset = 0;
		this.count = 0;
	}
	
	/**
	 * Writable, in the given encoding (0 Unicode, 1 one byte a char).
	 */
	public ByteText(int capacity, int encoding)
	{
		flags = (byte)(0x80 | encoding);
		this.data = new byte[encoding == 0 ? capacity << 1 : capacity];
	}

	private boolean isWritable()
	{
		return (flags & 0x80) != 0;
	}

	/**
	 * Appends only when the bytes can be laid out. The source and destination encodings are equal,
	 * or the source is ASCII, or the destination is not Unicode. Otherwise the call is silently
	 * ignored.
	 */
	public final ByteText append(ByteText source)
	{
		if(!isWritable())
		{
			return this;
		}
		
		byte srcEnc = source.flags;
		byte dstEnc = flags;
		
		// strip the writable bit from both encodings.
		srcEnc &= 0x7F;
		dstEnc &= 0x7F;
		
		if(srcEnc != dstEnc && srcEnc != 1 && dstEnc != 0)
		{
			return this;
		}
		
		// Byte position just past the current chars.
		int insertIndex = offset + (dstEnc == 0? (count << 1) : count);

		copyChars(source.data, source.offset, data, insertIndex, source.count, srcEnc, dstEnc);
		
		count += source.count;
		
		return this;
	}

	public final ByteText appendString(String text)
	{
		if(!isWritable())
		{
			return this;
		}
		
		// The count is raised before the writes. setChar itself does no bounds check against
		// count.
		int originalCount = this.count;

		this.count += text.length();

		for(int i = 0; i < text.length(); i++)
		{   
			setChar(originalCount+i, text.charAt(i));
		}

		return this;
	}
	
	private byte [] digitBuffer;
	
	/**
	 * Writes the decimal digits of intValue with a leading '-' for negatives. Zero gives "0",
	 * because the units digit is always kept.
	 */
	public final ByteText appendInt(int intValue)
	{
		if(!isWritable())
		{
			return this;
		}
		
		if(digitBuffer == null)
		{
			digitBuffer = new byte[11]; // max: -2147483648
		}
		
		int startIndex = 10;
		// Widening to long lets Integer.MIN_VALUE be negated without overflow.
		long magnitude = intValue;

		if ( magnitude < 0 )
		{
			magnitude *= -1;
		}
		
		// Fills all 11 slots from the right. startIndex ends at the leftmost nonzero digit, so 42
		// gives startIndex 9 and digitCount 2.
		for(int i = 10; i >= 0 ; i--)
		{
			digitBuffer[i] = (byte)(0x30 | (magnitude % 10));
			magnitude /= 10;

			if(digitBuffer[i] != 48)
			{
				startIndex = i;
			}
		}

		if(intValue < 0)
		{
			// There is room for '-' because 10 digits at most leave slot 0 free.
			digitBuffer[--startIndex] = 45;
		}

		short digitCount = (short)(11 - startIndex);

		int encoding = flags & 0x7F;
		int insertIndex = offset + (encoding == 0? count << 1 : count);
		
		copyChars(digitBuffer, startIndex, data, insertIndex, digitCount, 1, encoding);
		
		count += digitCount;

		return this;
	}
	
	/**
	 * No bounds check against count or the buffer length.
	 */
	public final void setChar(int index, char c)
	{
		if(!isWritable())
		{
			return;
		}
		
		byte encoding = flags;
		encoding &= 0x7F;
		short charToPut = (short)c;

		// In a one-byte encoding, chars above 127 go through Log.encodeChar to fit one byte.
		// toString reverses this with decodeChar.
		if(charToPut > 127 && encoding != 0) // chars above 127 are mapped to a one-byte code.
		{
			charToPut = Log.encodeChar(charToPut);
		}
		
		// Byte position: index*2 for Unicode, index for ASCII, relative to offset.
		int firstByte = offset + (encoding == 0? index << 1 : index);
		
		if(encoding == 0) // utf-16
		{
			data[firstByte++] = (byte)(charToPut >> 8);
		}
		
		// ascii, needs only 1 byte.
		data[firstByte] = (byte)charToPut;
	}

	final short charAt(int index)
	{
		// in utf-16 every 2 bytes must be merged to a 2-byte Char.
		if((flags & 0x7F) == 0) // UTF-16 CTString
		{
			int firstByte; // get the first index first.
			firstByte = offset + (index << 1);
	
			return (short)(((data[firstByte] & 0x00FF) << 8) | (data[firstByte + 1] & 0x00FF));
		}
		else // ascii CTString
		{
			return (short)(data[offset + index] & 0x00FF);
		}
	}

	public final String toString()
	{
		// Initial capacity is count chars.
		StringBuffer buffer = new StringBuffer(count);

		for(int i = 0; i < count; i++)
		{
			short c = this.charAt(i);
			
			// one-byte codes above 127 are mapped to their wide char.
			if(c > 127 && (flags & 0x7F) != 0)
			{
				c = Log.decodeChar(c);
			}
			
			buffer.append((char)(c));
		}

		return buffer.toString();
	}

	public final int length()
	{
		return count;
	}
	
	public final int getEncoding()
	{
		return flags & 0x7F;
	}
	
	/**
	 * Returns a new read-only text in which "\0".."\Z" is replaced by the argument at that index,
	 * and "\\" keeps a single backslash. Only one argument, arg, is ever supplied, so only
	 * "\0" is replaced and any other marker stays as it is.
	 */
	public final ByteText replace(String arg)
	{
		ByteText args[]= { new ByteText(arg) };
		ByteText sourceText = this, text;
		byte sourceEnc = flags;
		byte argEnc;
		
		sourceEnc &= 0x7F;
 
		text = new ByteText();
		// The result starts in the source's encoding and becomes Unicode when an argument cannot
		// be copied into it.
		text.flags = (byte)(sourceEnc);
		text.offset = 0;
		
		// calculate the max length of the replaced CTString first.
		int size = 0;
		for(int p = 0; p < args.length; p++)
		{
			if(args[p] == null)
			{
				continue;
			}
			
			// substract the two param identifiers inside source CTString.
			size += args[p].count - 2;
			
			argEnc = args[p].flags;
			argEnc &= 0x7F;
			if(argEnc != text.flags && argEnc != 1)
			{
				// encodings don't match each other, so the result is built as Unicode.
				text.flags = 0;
			}
		}
		
		// Byte shift for the result: 1 means two bytes per char.
		int countShift = text.flags == 0? 1 : 0;
		
		if(size < 0)
		{
			size = 0;
		}
		
		text.data = new byte[(sourceText.count + size) << countShift];
		
		int paramCount, paramIndex, copyCount = 0, sourceIndex, sourceStart = 0;
		int sourceShift = sourceEnc == 0? 1 : 0;

		for(int i = 0; i < sourceText.count; i++)
		{	
			sourceIndex = sourceText.offset + (i << sourceShift);
			if(sourceEnc == 0)
			{
				paramIndex = (short)(((sourceText.data[sourceIndex] & 0x00FF) << 8) | (sourceText.data[sourceIndex + 1] & 0x00FF));
			}
			else
			{
				paramIndex = (short)(sourceText.data[sourceIndex] & 0x00FF);
			}

			if(paramIndex == 92) // reverse solidus '\'
			{
				// Chars between the previous copy point and this backslash.
				paramCount = i - sourceStart;
				
				// allocate new buffer when there are not enuf spaces to carry raw CTString chars to be appended.
				if(copyCount + (paramCount << countShift) > text.data.length)
				{
					byte[] enlargedCTStr = new byte[copyCount + (paramCount << countShift)];
					System.arraycopy(text.data, 0, enlargedCTStr, 0, copyCount);
					text.data = enlargedCTStr; 
				}				
					
				// copy all raw chars from last idx till now, i.e. the text before the param marker '\0'..'\Z'
				copyCount += copyChars(sourceText.data, sourceText.offset + (sourceStart << (sourceEnc == 0? 1 : 0)), text.data, copyCount, (short)paramCount, sourceEnc, text.flags);
				
				// If the backslash is the last char, this start keeps it, and the tail copy
				// outputs it.
				sourceStart = i;
				// get the next char of current one, in order to determine which param digit it is.
				i++;
				if(i < sourceText.count) // check boundary to avoid out of string boundary
				{
					sourceIndex += sourceEnc == 0? 1 << 1 : 1; // forward to the next char
					if(sourceEnc == 0) // next char is unicode opType
					{
						paramIndex = (short)(((sourceText.data[sourceIndex] & 0x00FF) << 8) | (sourceText.data[sourceIndex + 1] & 0x00FF));
					}
					else // next char is ascii opType
					{
						paramIndex = (short)(sourceText.data[sourceIndex] & 0x00FF);
					}
					
					if(paramIndex == 92) // two reverse solidus signs mean an escape ___ OUTPUT A REVERSED SOLIDUS sign '\'
					{
						// Starting at the second backslash drops the first one and outputs one
						// '\'.
						sourceStart = i; // do nothing but advances startIdx.
					}
					else if(paramIndex >= 48 && paramIndex <= 90 && paramIndex - 48 < args.length)	// '0'~~'Z' name the params that exist
					{
						// Maps '0'..'Z' to 0..42.
						paramIndex = paramIndex - 48;
						
						// so the total length of this param is just the length of its CTString.
						paramCount = args[paramIndex].count;
						
						if(copyCount + (paramCount << countShift) > text.data.length)
						{
							byte[] enlargedCTStr = new byte[copyCount + (paramCount << countShift)];
							System.arraycopy(text.data, 0, enlargedCTStr, 0, copyCount);
							text.data = enlargedCTStr; 
						}				
						
						// copy content of param to target buffer.
						copyCount += copyChars(args[paramIndex].data, 
													 args[paramIndex].offset, 
													 text.data, 
													 copyCount, 
													 args[paramIndex].count, 
													 (byte)(args[paramIndex].flags & 0x7F), // ensure the writable bit is not passed into copyChars() function.
													 text.flags);
						
						// forward the chunk of original sourceStr. +1 for skipping the two symbols '\#' in sourceStr
						sourceStart = i + 1;
					}
				}
			}
		}

		paramCount = sourceText.count - sourceStart;
		
		if(copyCount + (paramCount << countShift) > text.data.length)
		{
			byte[] enlargedCTStr = new byte[copyCount + (paramCount << countShift)];
			System.arraycopy(text.data, 0, enlargedCTStr, 0, copyCount);
			text.data = enlargedCTStr; 

		}		
		
		// Copies the remaining source chars after the last marker.
		copyCount += copyChars(sourceText.data, sourceText.offset + (sourceStart << sourceShift), text.data, copyCount, (short)paramCount, sourceEnc, text.flags);
		
		// shrink the array if the allocated byte array of text.data is too longer than the total length of the final CTString.
		if(copyCount < text.data.length)
		{
			byte[] shrinkedCTStr = new byte[copyCount];
			System.arraycopy(text.data, 0, shrinkedCTStr, 0, copyCount);
			text.data = shrinkedCTStr; 
		}
			
		// Converts the byte total back to chars.
		text.count = (short)(copyCount >> countShift);
		
		return text;
	}
		
	public final void clear()
	{
		if(!isWritable())
		{
			return;
		}
		
		// Only resets the length. The bytes stay in place and are overwritten by later appends.
		count = 0;
	}
}
