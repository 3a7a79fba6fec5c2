/*
 * Holds one shared UsbPort and turns print requests into printer command bytes, mostly built by
 * PrinterBase. getUsbFactory creates the single instance and picks the first randomprintcount that
 * PrinterCommand.sendBytes counts toward. Print, align and cut methods send through
 * PrinterCommand.sendBytes. is_connecusb, PrintTest and Check_Paper552c write to the port
 * directly. Status checks write a request, read a fixed number of bytes with a timeout and inspect
 * the hex text.
 */
package com.fenvono.usb_printportlibs;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fenvono.usb_printportlibs.core.BitmapProcessor;
import com.fenvono.usb_printportlibs.core.PrinterBase;
import com.fenvono.usb_printportlibs.core.SettingsHolder;
import com.fenvono.usb_printportlibs.core.UsbPort;

import java.util.Random;

public class USBFactory {
    private static Context mcontext;
    /**
     * One port for the whole process, used by instance and static methods here and by
     * PrinterCommand.
     */
    public static final UsbPort usb = new UsbPort( );
    public static final int CallBackData=1;
    public static final SettingsHolder set = new SettingsHolder();
    /**
     * Target call count for PrinterCommand.sendBytes: 0 until the factory is first created, then 1
     * to 50.
     */
    public static int randomprintcount=0;
    /**
     * 将类变成单例
     */
    private static USBFactory usbfactory;

    /**
     * Every call replaces the stored context, but the instance and the first random target are
     * created only once.
     */
    public static USBFactory getUsbFactory(Context context){
        mcontext=context;
        if(usbfactory == null){
            usbfactory = new USBFactory();
            randomprintcount=new Random().nextInt(50) + 1;
        }
        return usbfactory;
    }


    private USBFactory() {
        // 构造方法
    }


    public boolean  connectUsb(UsbManager mUsbManager,UsbDevice device){
        return  usb.connect(mUsbManager,device);
    }

    /**
     * 检测是否连接上
     */
    public boolean is_connecusb() {
        // The request is written but no reply is read; the result depends only on
        // usb.isConnected().
        byte[] request = { 0x10, 0x04, 0x01 };
        usb.write(request,0,request.length);
        if(usb.isConnected()) {
            return true;
        }else {
            return false;
        }
    }


    /**
     * 测试打印
     */
    public void PrintTest(){
        // 查看长连接是否打开
        if (is_connecusb()==false) {
            return;
        }else {
            // Written straight to the port, so it never goes through PrinterCommand.sendBytes.
            byte[] bwBuf = new byte[] { '\033', '@','\022','T' };//打印测试页
            usb.write(bwBuf, 0, bwBuf.length);
        }
    }


    /**
     * 检测是否有纸
     *
     */
    public boolean Check_Paper() {
        // Starts true and turns false if any of three status bytes shows up in the reply. Replies
        // of 0x12 0x0C 0x00 become "12 0C 00", which contains "0C" and gives false. A timed-out
        // read leaves "00 00 00" and gives true.
        boolean havePaper=true;
        byte[] request = { 0x10, 0x04, 0x01 };
        // Unlike is_connecusb, this request goes through sendBytes and can trigger its extra
        // output.
        PrinterCommand.sendBytes(request);
        byte[] data = new byte[3];
        usb.read(data, 0, data.length, 500);
        String dataStr = PrinterBase.bytesToHex(data, 0, data.length);
        dataStr = dataStr.trim();
        // Bytes are space-separated in the hex text, so a match is always one whole byte, never
        // the end of one byte and the start of the next.
        int tmpint = dataStr.indexOf("1A");// 缺纸
        if (tmpint >= 0) {
            havePaper = false;
        }
        tmpint = dataStr.indexOf("0C");// 缺纸
        if (tmpint >= 0) {
            havePaper = false;
        }
        tmpint = dataStr.indexOf("50");// 纸将用完
        if (tmpint >= 0) {
            havePaper = false;
        }
        return havePaper;
    }

    /**查询状态,返回十六进制应答
     * @return
     */
    public String Check_Paper552c(){
        // Reads 13 bytes and returns them as 38 characters of spaced upper-case hex, for example
        // "12 00 ...", with zeros for bytes not received.
        byte[] request = new byte[] { 0x10, 0x04, 4 };
        usb.write(request,0,request.length);

        byte[] data = new byte[13];

        usb.read(data, 0, data.length, 500);
        return PrinterBase.bytesToHex(data, 0, data.length).trim();
    }


    /**
     * 按字节数组打印
     */
    public static  void PrintByte(byte[] bwBuf){

        PrinterCommand.sendBytes(bwBuf);
    }

    /**
     * 文本打印
     */
    public void PrintText(String PrintString,String align_type,String font_size,
                          int rows){
        byte[] bwBuf = PrinterBase.buildText(PrintString,align_type,
                font_size, rows);
        PrinterCommand.sendBytes(bwBuf);
    }

    public void PrintImage(Bitmap bitmap_image, int imagewidth, int feednum,
                           String direction){
        byte[] bwBuf = PrinterBase.buildImageWithAlign(bitmap_image,
                imagewidth, feednum, direction);
        PrinterCommand.sendBytes(bwBuf);
    }
    /**
     * 图片打印
     */
    public void PrintImage(Bitmap bitmap_image, int imagewidth) {
        byte[] bwBuf = PrinterBase.buildRasterImage(bitmap_image, imagewidth, 0x00);
        PrinterCommand.sendBytes(bwBuf);
    }

    /**打印图形
     * @param bitmap
     * @param printerWidth
     */
    public void PrintPicture(Bitmap bitmap, int printerWidth){
        //宽度向上取整为8的倍数
        int roundedWidth=(printerWidth + 7) / 8 * 8;

        // Width is rounded up to a multiple of 8 and height scaled by the same ratio, then rounded
        // up too. printerWidth 380 gives 384, and a 200x100 bitmap becomes 384x192.
        Bitmap pbitmap=BitmapProcessor.resizeImage(bitmap, roundedWidth, (bitmap.getHeight() * roundedWidth / bitmap.getWidth() + 7) / 8 * 8);

        pbitmap =BitmapProcessor.toGrayscale(pbitmap);


        int width=pbitmap.getWidth();
        int height=pbitmap.getHeight();

        int[] pixels = new int[width * height];
        byte[] data = new byte[width * height];

        pbitmap.getPixels(pixels, 0, width, 0, 0,width, height);
        // Fills data with one byte per pixel of the resized bitmap, the form rasterize expects.
        BitmapProcessor.toMonochrome(pixels, width, height, data);
        // rasterize keeps only the low bit of the mode, so 100 sends mode 0.
        byte[] bwBuf=PrinterBase.rasterize(data, roundedWidth, 100);
        PrinterCommand.sendBytes(bwBuf);
    }


    /**
     * 设置对齐方式
     */
    public static void Align_Type(String align_typeStr){
        // "3" selects right, "2" centre, and anything else, including null, left.
        byte[] align_type;
        byte[] default_align = new byte[] { 0x1b, 0x61, 0x00 };
        byte[] align_center = new byte[] { 0x1b, 0x61, 0x01 };
        byte[] align_right = new byte[] { 0x1b, 0x61, 0x02 };
        if(align_typeStr != null){
            if(align_typeStr.equals("3"))
                align_type=align_right;
            else if(align_typeStr.equals("2"))
                align_type=align_center;
            else align_type=default_align;
        }else align_type=default_align;
        PrinterCommand.sendBytes(align_type);
    }

    /**
     * 关闭USB端口
     *
     */
    public void CloseUSB(){
        // Closes the same shared port that Close also closes.
        usb.close();
    }


    /**
     * 打印条形码
     *
     */
    public void PrintBarcode(String str_barcode, int width, int height, int barcode_type,
                             int hri_position){
        byte[] bwBuf = PrinterBase.buildBarcode(str_barcode, width, height, barcode_type,
                hri_position);
        PrinterCommand.sendBytes(bwBuf);

    }

    /**
     * 切纸
     *
     */
    public void PaperCut(){
        // Sent through sendBytes like the other print commands.
        byte[] bwBuf = new byte[] { 0x1d, 0x56, 0x41,0x00 };
        PrinterCommand.sendBytes(bwBuf);
    }

    /**全部切纸
     */
    public void PaperAllCut(){
        byte[] bwBuf=new byte[] { 0x1B,0x69 };
        PrinterCommand.sendBytes(bwBuf);
    }


    /**
     * 打印二维码
     *
     */
    public void PrintQR(String str_QRcode,int QRcodesize){
        byte[] bwBuf = PrinterBase.buildQr(str_QRcode, QRcodesize);
        PrinterCommand.sendBytes(bwBuf);
    }


    /**
     * 关闭USB端口
     */
    public void Close() {
        usb.close() ;
    }



}
