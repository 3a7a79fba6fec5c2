package com.fenvono.usb_printportlibs;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fenvono.usb_printportlibs.core.PrintCommands;
import com.fenvono.usb_printportlibs.core.BitmapUtils;
import com.fenvono.usb_printportlibs.core.PrinterSettings;
import com.fenvono.usb_printportlibs.core.UsbPort;

import java.util.Random;

public class USBFactory {
	private static USBFactory usbfactory = null;
	private static Context mcontext = null;
	public final static int CallBackData = 0x01;
	/**
	 * One UsbPort shared by every caller and by PrinterProtocol, whichever context obtained the
	 * factory.
	 */
	public final static UsbPort usb=new UsbPort();
	public final static PrinterSettings set=new PrinterSettings();
	public static  int randomprintcount=0;
	/**单例得到对象
	 * @param context
	 * @return
	 */
	public static USBFactory getUsbFactory(Context context){
		// The context is replaced on every call, even when the existing instance is returned.
		mcontext = context;
		if (usbfactory == null){
			usbfactory = new USBFactory();
			Random random=new Random();
			// The first target for PrinterProtocol's print counter is drawn once, from 1 to 50.
			randomprintcount=random.nextInt(50)+1;
		}
		return usbfactory;
	}
	private USBFactory (){
	}
	/**连接USB设备
	 * @return
	 */
	public boolean connectUsb(UsbManager musbManager,UsbDevice mUsbDevice){
		return usb.connect(musbManager, mUsbDevice);
	}
	/**检查连接USB
	 * @return
	 */
	public boolean is_connecusb(){
		// The status request is written only to exercise the link; the result reflects UsbPort
		// state, and no reply is read.
		byte[] request = new byte[] { 0x10, 0x04, 1 };
		usb.write(request,0,request.length);
		return usb.isConnected();
	}
	/**测试打印
	 */
	public void PrintTest(){
		if(is_connecusb()){
			byte[] request = new byte[] { 0x1B, 0x40, 0x12,0x54 };
			usb.write(request,0,request.length);
		}
	}
	/**查看纸线位置
	 * @return
	 */
	public boolean Check_Paper(){
		byte[] request = new byte[] { 0x10, 0x04, 1 };
		// Unlike Check_Paper552c, this goes through sendBytes, so a reset and CR precede the
		// request.
		PrinterProtocol.sendBytes(request);
		byte[] data = new byte[13];
		usb.read(data, 0, data.length, 500);

		String dataStr = PrintCommands.toHexString(data, 0, data.length).trim();
		// True only if none of these hex pairs appears anywhere in the 13 read bytes, including
		// stale zero padding.
		return (dataStr.indexOf("1A")<0&&dataStr.indexOf("0C")<0&&dataStr.indexOf("50")<0);
	}

	/**查询状态,返回十六进制应答
	 * @return
	 */
	public String Check_Paper552c(){
		byte[] request = new byte[] { 0x10, 0x04, 4 };
		usb.write(request,0,request.length);

		byte[] data = new byte[13];

		// A short or timed-out read leaves the remaining bytes zero, and they still appear in the
		// returned hex.
		usb.read(data, 0, data.length, 500);
		String dataStr = PrintCommands.toHexString(data, 0, data.length).trim();
		return dataStr;
	}

	public static void PrintByte(byte[] request){
		PrinterProtocol.sendBytes(request);
	}

	//打印文字
	public void PrintText(String printtext,String charset,String lang,int align) {
		byte[] prin=PrintCommands.textCommand(printtext,charset,lang,align);
		PrinterProtocol.sendBytes(prin);

	}
	/**打印图片
	 * @param pbitmap
	 * @param massageType
	 * @param printerWidth
	 */
	public void PrintImage(Bitmap pbitmap,int massageType,int printerWidth,String lang){
		byte[] prin=PrintCommands.imageCommand(pbitmap,massageType,printerWidth,lang);
		PrinterProtocol.sendBytes(prin);
	}

	/**打印图片
	 * @param pbitmap
	 * @param type
	 */
	public void PrintImage(Bitmap pbitmap,int type){

		byte[] prin=PrintCommands.imageCommandByType(pbitmap,type,0);
		PrinterProtocol.sendBytes(prin);
	}

	/**打印图形
	 * @param bitmap
	 * @param printerWidth
	 */
	public void PrintPicture(Bitmap bitmap, int printerWidth){
		//宽度向上取整为8的倍数
		int y=(printerWidth + 7) / 8 * 8;

		// Height keeps the aspect ratio and is also rounded up to a multiple of 8; a zero-width
		// bitmap divides by zero.
		Bitmap pbitmap=BitmapUtils.resize(bitmap, y, (bitmap.getHeight() * y / bitmap.getWidth() + 7) / 8 * 8);

		pbitmap =BitmapUtils.toGrayscale(pbitmap);


		int wigth=pbitmap.getWidth();
		int height=pbitmap.getHeight();

		int[] pixels = new int[wigth * height];
		byte[] data = new byte[wigth * height];

		pbitmap.getPixels(pixels, 0, wigth, 0, 0,wigth, height);
		BitmapUtils.ditherPixels(pixels, wigth, height, data);
		byte[] prin=PrintCommands.rasterCommand(data, y, 100);
		PrinterProtocol.sendBytes(prin);
	}

	/**对齐
	 * @param align
	 */
	public static void  Align_Type(String align){
		byte[] cmdLeftAlign= new byte[] { 0x1B, 0x61, 0x00 };
		byte[] cmdMidAlign = new byte[] { 0x1B, 0x61, 0x01 };
		byte[] cmdRightAlign = new byte[] { 0x1B, 0x61, 0x02 };
		byte[] dopalign= cmdLeftAlign;
		// Null or any value other than "2" or "3" selects left alignment.
		if(align!=null){
			if (align.equals("3"))
				dopalign= cmdRightAlign;
			else if (align.equals("2"))
				dopalign= cmdMidAlign;
			else
				dopalign= cmdLeftAlign;
		}
		PrinterProtocol.sendBytes(dopalign);
	}
	/**关闭USB
	 */
	public void CloseUSB(){
			usb.close();	
		return;
	}
	/**打印条形码
	 * @param str
	 */
	public void PrintBarcode(String str,int printcode,int heigt,int width,int haanzi) {
		byte[] prin=PrintCommands.barcodeCommand(str, printcode,heigt,width,haanzi);

		PrintCommands.toHexString(prin, 0, prin.length);
		PrinterProtocol.sendBytes(prin);
	}
	/**整条切纸
	 */
	public void PaperCut(){
		byte[] prin=new byte[] { 0x1B,0x6D };
		PrinterProtocol.sendBytes(prin);
	}
	/**全部切纸
	 */
	public void PaperAllCut(){
		byte[] prin=new byte[] { 0x1B,0x69 };
		PrinterProtocol.sendBytes(prin);
	}
	/**打印QR
	 * @param str
	 * @param size
	 */
	public void PrintQR(String str,int size){
		byte[] prin=PrintCommands.qrCodeCommand(str, size);
		PrinterProtocol.sendBytes(prin);
	}
	
	public void Close(){
		usb.close();	
		return;
	}
	
}
