/*
 * Provides a printer port base class plus static builders that turn text, barcodes, QR content and
 * bitmaps into printer command bytes. The port methods here return -1 or false, and a
 * ReentrantLock is offered to subclasses through acquire and release. Each builder chooses fixed
 * command prefixes from an option, encodes the payload, and joins the pieces in send order with
 * ByteUtils.concatArrays. Bitmaps go through BitmapProcessor (resize, grayscale, monochrome) and
 * then rasterize, which emits one raster command per pixel row. bytesToHex produces the spaced
 * upper-case hex that the handshake and status checks parse.
 */
package com.fenvono.usb_printportlibs.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fenvono.usb_printportlibs.crypto.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.locks.ReentrantLock;

public class PrinterBase {

    /**
     * Separate from the monitor used by the synchronized read and write; every acquire needs a
     * matching release.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * write
     *
     * @param buffer buffer
     * @param offset offset
     * @param count  count
     * @return -1 in this base class
     */
    public synchronized int write(byte[] buffer, int offset, int count) {
        return -1;
    }

    /**
     * read
     *
     * @param buffer    buffer
     * @param offset    offset
     * @param count     count
     * @param timeout   timeout
     * @return -1 in this base class
     */
    public synchronized int read(byte[] buffer, int offset, int count, int timeout) {
        return -1;
    }

    public boolean isConnected() {
        return false;
    }

    protected final void acquire() {
        lock.lock();
    }

    protected final void release() {
        lock.unlock();
    }

    /**
     * Output order is line spacing (preceded by a reset), character size, alignment, GBK text,
     * then CR LF. Font "2", "3" and "4" pick large, wide and tall; anything else, including null,
     * is normal. Alignment "3" is right, "2" centre, else left.
     */
    public static byte[] buildText(String text,final String align_type, final String font_size, int rows) {
        byte[] printdata = new byte[] { 0x0d, 0x0a };
        byte[] buf = null;

        byte[] size_normal = new byte[] { 0x1D, 0x21, 0x00 };
        byte[] size_large = new byte[] { 0x1D, 0x21, 0x11 };
        byte[] size_wide = new byte[] { 0x1D, 0x21, 0x10 };
        byte[] size_tall = new byte[] { 0x1D, 0x21, 0x01 };

        byte[] default_align = new byte[] { 0x1b, 0x61, 0x00 };
        byte[] align_center = new byte[] { 0x1b, 0x61, 0x01 };
        byte[] align_right = new byte[] { 0x1b, 0x61, 0x02 };

        byte[] lineSpacing = null;
        if (rows == 10) {
            // ESC @ resets the printer before ESC 3 sets spacing. For example, rows = 30 gives the
            // spacing byte 0x30.
            lineSpacing = new byte[] { 0x1b, 0x40,0x1b, 0x33, 0x10 };
        } else if (rows == 20) {
            lineSpacing = new byte[] { 0x1b, 0x40,0x1b, 0x33, 0x20 };
        } else if (rows == 30) {
            lineSpacing = new byte[] { 0x1b, 0x40,0x1b, 0x33, 0x30 };
        } else if (rows == 40) {
            lineSpacing = new byte[] { 0x1b, 0x40,0x1b, 0x33, 0x40 };
        } else if (rows == 50) {
            lineSpacing = new byte[] { 0x1b, 0x40,0x1b, 0x33, 0x50 };
        } else if (rows == 60) {
            lineSpacing = new byte[] { 0x1b, 0x40,0x1b, 0x33, 0x60 };
        } else {
            // Any rows value not in 10, 20, ..., 60, for example 15 or 0, gets the spacing byte
            // 0x00.
            lineSpacing = new byte[] {0x1b, 0x40, 0x1b, 0x33, 0x00 };
        }

        byte[] char_size;
        if(font_size!=null) {
            if (font_size.equals("2"))
                char_size = size_large;
            else if (font_size.equals("3"))
                char_size = size_wide;
            else if (font_size.equals("4"))
                char_size = size_tall;
            else
                char_size = size_normal;
        }else{
            char_size = size_normal;
        }
        // 设置文本对象起始打印的位置
        byte[] align_bytes;
        if(align_type!=null){
            if(align_type.equals("3"))
            {
                align_bytes=align_right;
            }else if(align_type.equals("2"))
                align_bytes=align_center;
            else align_bytes=default_align;
        }else align_bytes=default_align;
        // If GBK can't be used, the exception is printed and buf stays null.
        try {
            buf = text.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The reset inside lineSpacing goes first so it can't undo the size and alignment that
        // follow it.
        return ByteUtils.concatArrays(new byte[][] { lineSpacing, char_size,
                align_bytes, buf, printdata });
    }


    /**
     * `width` and `height` are each written as two little-endian bytes after GS w / GS h. `type`
     * picks a type byte from 0x41 to 0x48, and any other value gives 0x49.
     */
    public static byte[] buildBarcode(final String content, int width, int height,
                                      int type, int hri) {
        byte[] codeHeight = null;
        byte[] codeWidth = null;
        byte[] barcodeType = null;
        // Encoded with the platform default charset, unlike the GBK text and QR builders.
        byte[] barcodeContent = content.getBytes();
        byte[] barcodeNumContent = new byte[1];
        // One length byte: lengths above 255 wrap, so 300 bytes are announced as 44.
        barcodeNumContent[0] = (byte) barcodeContent.length;
        byte[] hriPosition = null;
        // hri 1 to 3 is passed through and any other value gives 0; this block also starts with a
        // reset.
        if(hri==1)
            hriPosition=new byte[] { 0x1b,0x40, 0x1d, 0x48, 0x01 };
        else if (hri==2)
            hriPosition=new byte[] { 0x1b,0x40, 0x1d, 0x48, 0x02 };
        else if (hri==3)
            hriPosition=new byte[] { 0x1b,0x40, 0x1d, 0x48, 0x03 };
        else
            hriPosition=new byte[] { 0x1b,0x40, 0x1d, 0x48, 0x00 };

        // 设置条码高度
        codeHeight = new byte[] { 0x1d, 0x68 };
        // 设置条码宽度
        codeWidth = new byte[] { 0x1d, 0x77 };

        // 设置条码类型
        if(type==1) {
            barcodeType = new byte[] { 0x1d, 0x6b ,0x41};
        }else if(type==2) {
            barcodeType = new byte[] { 0x1d, 0x6b,0x42 };
        }else if(type==3)
            barcodeType = new byte[] { 0x1d, 0x6b,0x43 };
        else if(type==4)
            barcodeType = new byte[] { 0x1d, 0x6b,0x44};
        else if(type==5)
            barcodeType = new byte[] { 0x1d, 0x6b,0x45 };
        else if(type==6)
            barcodeType = new byte[] { 0x1d, 0x6b,0x46 };
        else if(type==7)
            barcodeType = new byte[] { 0x1d, 0x6b,0x47 };
        else if(type==8)
            barcodeType = new byte[] { 0x1d, 0x6b,0x48};
        else  barcodeType = new byte[] { 0x1d, 0x6b,0x49 };
        return ByteUtils.concatArrays(new byte[][] { hriPosition,codeHeight, toTwoBytes(height), codeWidth,
                toTwoBytes(width), barcodeType, barcodeNumContent, barcodeContent });

    }

    /**
     * Low byte first, so 300 becomes 0x2C then 0x01; bits above 16 are dropped.
     */
    private static byte[] toTwoBytes(int in) {
        byte[] buf = new byte[2];
        buf[0] = (byte) in;
        buf[1] = (byte) (in >> 8);
        return buf;
    }

    /**
     * Sizes 2 and 4 to 8 are used as given; any other value, 3 included, becomes 3. Output is
     * reset, size, error level, store header with length and data, centre alignment, then the two
     * trailing fixed commands.
     */
    public static byte[] buildQr(final String content,final int size) {
        byte[] reset = new byte[] { 0x1b,0x40};

        byte[] qrsize = null;
        if (size==2) {
            qrsize = new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x02 };
        } else if (size==4) {
            qrsize = new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x04 };
        }else if (size==5) {
            qrsize = new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x05 };
        }else if (size==6) {
            qrsize = new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x06 };
        }else if (size==7) {
            qrsize = new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x07 };
        }else if (size==8) {
            qrsize = new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x08 };
        }else {
            qrsize = new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x03 };
        }

        byte[] buf = null;
        try {
            buf = content.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final byte[] qrlevel = new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31,
                0x45, 0x30 };

        byte[] header;
        // The short branch adds a leading "0": a one-digit hex length needs padding, so 10
        // bytes gives 13 = "d" and then "0d". Lengths 13 to 15 give "10" to "12" with no padding;
        // the `> 12` test chooses the unpadded form.
        if( buf.length>12){
            // The header is turned into hex and parsed back, so pL2 is the three header bytes
            // followed by the length's low byte.
            header = new byte[] { 0x1d, 0x28, 0x6b };
            // The low byte of the length goes in pL2 and the high byte leads `store`.
            final byte[] pL2 = hexStringToBytes( bytesToHex(header, 0, header.length)+" "+String.format("%02x", (buf.length +3) & 0xFF) );
            // The stored length counts the data plus 3. For 300 data bytes it is 303 = 0x012F,
            // sending 0x2F in pL2 and 0x01 here.
            final byte[] store = new byte[] { (byte) ((buf.length +3) >> 8),0x31,0x50,0x30 };
            final byte[] align_center = new byte[] { 0x1b, 0x61, 0x01 };
            final byte[] codeprint = new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31,
                    0x52, 0x30 };
            final byte[] value = new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31,
                    0x51, 0x30 };
            return  ByteUtils
                    .concatArrays(new byte[][] { reset,qrsize, qrlevel, pL2, store, buf,align_center,
                            codeprint, value });
        }else{
            header = new byte[] { 0x1d, 0x28, 0x6b };
            // For 0 data bytes this gives " 03", so pL2 ends in 0x03 and the high byte below is
            // fixed at 0x00.
            final byte[] pL2 = hexStringToBytes( bytesToHex(header, 0, header.length)+" 0"+Integer.toHexString(buf.length +3) );
            final byte[] store = new byte[] { 0x00,0x31,0x50,0x30 };
            final byte[] align_center = new byte[] { 0x1b, 0x61, 0x01 };
            final byte[] codeprint = new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31,
                    0x52, 0x30 };
            final byte[] value = new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31,
                    0x51, 0x30 };
            return  ByteUtils
                    .concatArrays(new byte[][] { reset,qrsize, qrlevel, pL2, store, buf,align_center,
                            codeprint, value });
        }
    }


    /**
     * Removes spaces, then reads each pair of hex digits as one byte, so "1D 28" yields 0x1D,
     * 0x28. An odd trailing digit is ignored because the count is length / 2.
     */
    private static byte[] hexStringToBytes(String hexString) {
        String digits = "";
        String[] strings = hexString.split(" ");
        for (int i = 0; i < strings.length; i++) {
            digits = digits + strings[i];
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            String high = digits.substring(2 * i, 2 * i + 1);
            String low = digits.substring(2 * i + 1, 2 * i + 2);
            Byte highNibble = Byte.decode("0x" + high);
            Byte lowNibble = Byte.decode("0x" + low);
            highNibble = (byte) (highNibble << 4);
            bytes[i] = (byte) (highNibble | lowNibble);
        }
        return bytes;
    }

    /**
     * Prepends an alignment command ("3" right, "2" centre, else left) to the raster rows built
     * from the bitmap.
     */
    public static byte[] buildImageWithAlign(Bitmap bitmap_image ,int imagewidth,int feednum,String direction){
        byte[] align_type;
        byte[] default_align = new byte[] { 0x1b, 0x61, 0x00 };//左
        byte[] align_center = new byte[] { 0x1b, 0x61, 0x01 };//中
        byte[] align_right = new byte[] { 0x1b, 0x61, 0x02 };//右
        // 设置文本对象起始打印的位置
        if(direction != null){
            if(direction.equals("3"))
                align_type=align_right;
            else if(direction.equals("2"))
                align_type=align_center;
            else align_type=default_align;
        }else align_type=default_align;
        final int bitsPerByte = 8;
        // convert to Monochrome
        int width = (imagewidth + (bitsPerByte - 1)) / bitsPerByte * bitsPerByte;
        // imagewidth 380 gives width 384, and a 400x300 bitmap gives 384 * 300 / 400 = 288,
        // already a multiple of 8.
        int height = width * bitmap_image.getHeight() / bitmap_image.getWidth();
        height = (height + (bitsPerByte - 1)) / bitsPerByte * bitsPerByte;
        int[] pixels;
        byte[] data;
        // Resizing happens only when the width differs, so a bitmap already 'width' pixels wide
        // keeps its own height rather than the rounded one.
        if (bitmap_image.getWidth() != width)
            bitmap_image = BitmapProcessor.resizeImage(bitmap_image, width, height);
        Bitmap grayBitmap =BitmapProcessor.toGrayscale(bitmap_image);
        pixels = new int[grayBitmap.getWidth() * grayBitmap.getHeight()];
        data = new byte[grayBitmap.getWidth() * grayBitmap.getHeight()];
        grayBitmap.getPixels(pixels, 0, grayBitmap.getWidth(), 0, 0, grayBitmap.getWidth(),
                grayBitmap.getHeight());
        BitmapProcessor.toMonochrome(pixels, grayBitmap.getWidth(), grayBitmap.getHeight(), data);
        // feednum becomes rasterize's mode, of which only the low bit is sent.
        return ByteUtils.concatArrays(new byte[][]{align_type,rasterize(data, width, feednum)});
    }


    public static byte[] buildRasterImage(Bitmap bitmap, int imagewidth, int nMode) {
        final int bitsPerByte = 8;
        // convert to Monochrome
        int width = (imagewidth + (bitsPerByte - 1)) / bitsPerByte * bitsPerByte;
        int height = width * bitmap.getHeight() / bitmap.getWidth();
        height = (height + (bitsPerByte - 1)) / bitsPerByte * bitsPerByte;
        int i;
        int[] pixels;
        byte[] data;
        if (bitmap.getWidth() != width)
            bitmap = BitmapProcessor.resizeImage(bitmap, width, height);
        Bitmap grayBitmap =BitmapProcessor.toGrayscale(bitmap);
        pixels = new int[grayBitmap.getWidth() * grayBitmap.getHeight()];
        data = new byte[grayBitmap.getWidth() * grayBitmap.getHeight()];
        grayBitmap.getPixels(pixels, 0, grayBitmap.getWidth(), 0, 0, grayBitmap.getWidth(),
                grayBitmap.getHeight());
        BitmapProcessor.toMonochrome(pixels, grayBitmap.getWidth(), grayBitmap.getHeight(), data);
        // 测试图片: 把黑白结果写回位图
        i=0;
        // data is read in the same row-major order getPixels used, with 0 becoming white and
        // anything else black.
        for(int m=0;m<grayBitmap.getHeight();m++){
            for(int k=0;k<grayBitmap.getWidth();k++){
                if(data[i++]==0x0){
                    grayBitmap.setPixel( k,m, Color.WHITE);
                }else{
                    grayBitmap.setPixel( k,m, Color.BLACK);
                }

            }
        }
        return rasterize(data, width, 0);
    }


    /**
     * Each pixel row becomes one raster command: an 8-byte header followed by w8 packed bytes,
     * most significant bit first. widthPx 384 gives w8 = 48 and 56 bytes per row. Pixel values
     * must be 0 or 1, because all but the last index two-element arrays. Pixels 1,0,0,0,0,0,0,1
     * pack to 128 + 1 = 0x81. h rounds down, so a trailing partial row is dropped.
     */
    public static byte[] rasterize(final byte[] data, final int widthPx, final int mode) {
        final int[] bitItem7 = {0, 128};
        final int[] bitItem6 = {0, 64};
        final int[] bitItem5 = {0, 32};
        final int[] bitItem4 = {0, 16};
        final int[] bitItem3 = {0, 8};
        final int[] bitItem2 = {0, 4};
        final int[] bitItem1 = {0, 2};
        final int h = data.length / widthPx;
        final int w8 = widthPx / 8;
        byte[] tonedata1bits = new byte[h * (8 + w8)];
        int offset = 0;
        int k = 0;

        for (int i = 0; i < h; i++) {
            offset = i * (8 + w8);
            // GSv0
            tonedata1bits[offset] = 0x1d;
            tonedata1bits[offset + 1] = 0x76;
            tonedata1bits[offset + 2] = 0x30;
            // Only the low bit of mode is kept: 100 gives 0, 1 gives 1.
            tonedata1bits[offset + 3] = (byte) (mode & 0x01);
            tonedata1bits[offset + 4] = (byte) (w8 % 256); // w8
            tonedata1bits[offset + 5] = (byte) (w8 / 256); // w8
            tonedata1bits[offset + 6] = 0x01; // h
            tonedata1bits[offset + 7] = 0x00; // h

            for (int j = 0; j < w8; j++) {
                tonedata1bits[offset + 8 + j] = (byte) (bitItem7[data[k]] + bitItem6[data[k + 1]] + bitItem5[data[k + 2]]
                        + bitItem4[data[k + 3]] + bitItem3[data[k + 4]] + bitItem2[data[k + 5]] + bitItem1[data[k + 6]] + data[k + 7]);
                k = k + 8;
            }
        }
        return tonedata1bits;

    }

    /**
     * Writes two upper-case hex digits per byte, separated by spaces, so {0x0A, 0xFF} gives "0A
     * FF". The separator test uses the whole array's length rather than 'length', so a shorter
     * range keeps a trailing space: ({1, 2, 3}, 0, 2) gives "01 02 ".
     */
    public static String bytesToHex(byte[] bytes, int off, int length) {
        StringBuffer str = new StringBuffer(bytes.length << 1);
        int value = 0;

        for (int i = 0; i < length; i++) {
            value = bytes[off + i] & 0xFF;
            if (value < 0x10) {
                str.append("0");
            }
            str.append(Long.toString(value, 16));

            if (i < bytes.length - 1) {
                str.append(" ");
            }
        }

        return str.toString().toUpperCase();
    }



}
