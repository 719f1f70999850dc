/*
 * Converts ints to and from fixed-width big-endian byte arrays. convertToBytes gives three bytes,
 * convertToBytesSigned two magnitude bytes plus a sign byte, and convertToPathBytes one byte with
 * a sign bit. fromBytes reads bytes back into an int, and getByteSize returns 3, the width of
 * convertToBytes, for Integer values.
 */
package com.rendato.arya.comm.utils;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class ByteUtils {
    public static byte[] convertToBytes(int value)
    {


        byte[] inArray = new byte[3];
        for(int i=0;i<3;i++)
        {inArray[i]=0;}
        // toByteArray gives the minimal two's-complement form. A shorter result is right aligned
        // and a longer one keeps its last three bytes, so 300 becomes [0x01,0x2C], which is stored
        // as [0,0x01,0x2C].
        byte[] arr = BigInteger.valueOf(value).toByteArray();
        if(arr.length<3)
        {System.arraycopy(arr, 0, inArray, inArray.length - arr.length, arr.length);}
        else
        {System.arraycopy(arr, arr.length - 3, inArray, 0, 3);}

        for(int i=0;i<inArray.length;i++)
        {}
        return inArray;
    }



    // Two magnitude bytes followed by a sign byte (1 positive, 2 negative, 0 zero).
    public static byte[] convertToBytesSigned(int value)
    {


        byte[] inArray = new byte[3];
        for(int i=0;i<3;i++)
        {inArray[i]=0;}
        byte[] arr = BigInteger.valueOf(Math.abs(value)).toByteArray();
        // A one-byte magnitude is placed at index 1, just before the sign byte; otherwise its low
        // two bytes fill indexes 0 and 1. For example, -5 gives [0,5,2] and 300 gives
        // [0x01,0x2C,1].
        if(arr.length<2)
        {
            System.arraycopy(arr, 0, inArray, inArray.length - arr.length-1, arr.length);}
        else
        {System.arraycopy(arr, arr.length - 2, inArray, 0, 2);}

        if(value>0)
        {inArray[2]=1;}
        else if(value<0)
        {
            inArray[2]=2;
        }
        else
        {
            inArray[2]=0;
        }
        return inArray;
    }

    // One magnitude byte whose high bit carries the sign.
    public static byte[] convertToPathBytes(int value)
    {


        byte[] inArray = new byte[1];
        inArray[0]=0;
        byte[] arr = BigInteger.valueOf(Math.abs(value)).toByteArray();

        // Only the first byte of the magnitude's encoding is copied. For magnitudes below 128 that
        // byte is the magnitude itself, so 5 gives 0x05 and -5 gives 0x85.
        System.arraycopy(arr, 0, inArray, 0, 1);
        if(value>0)
        {inArray[0]=(byte)(inArray[0]&(byte)0x7F);}
        else if(value<0)
        { inArray[0]=(byte)(inArray[0]|(byte)0x80);}
        else
        inArray[0]=0;

        return inArray;
    }

    /**
     * Reads up to three bytes as an unsigned big endian value, right aligned in the four byte
     * buffer; length over four overflows it.
     */
    public  static Integer fromBytes(byte[] inArray, final Integer offset, final Integer length)
    {
        final byte[] bytes = new byte[4];
        System.arraycopy(inArray, offset, bytes, 4 - length, length);
        // For example, bytes {0x01,0x2C} with offset 0 and length 2 become [0,0,0x01,0x2C], which
        // reads as 300.
        bytes[0] = 0;

        return ByteBuffer.wrap(bytes).getInt();
    }
    public static Integer getByteSize(Object value)
    {
        Integer num =0 ;
        // This is true when value's runtime class is Integer or a plain Object. A null value
        // throws NullPointerException.
        if(value.getClass().isInstance(num))
        {
            return 3;
        }
        else
        {
            return 0;
        }

    }
}
