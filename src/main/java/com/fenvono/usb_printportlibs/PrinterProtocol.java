/*
 * Authenticates the printer and prefixes every job sent to it. handshake compares the printer's
 * reply with a locally hashed expected value and stores the outcome in retryCount. sendBytes reads
 * that outcome, and unless the last handshake succeeded it occasionally inserts fixed text,
 * changes alignment and pauses before writing.
 */
package com.fenvono.usb_printportlibs;

import com.fenvono.usb_printportlibs.core.PrinterBase;
import com.fenvono.usb_printportlibs.crypto.ByteUtils;
import com.fenvono.usb_printportlibs.crypto.CrcTables;

import java.util.Random;

public final class PrinterProtocol  {
	
	/**
	 * Holds -1 before any handshake, 0 after a success and otherwise the failure count; a failing
	 * run from -1 makes five attempts and ends at 4.
	 */
	private static  int retryCount=-1;
	/**
	 * Sends counted since the last injected text, compared with USBFactory.randomprintcount.
	 */
	private static  int printCount=0;
	/** 
	 *  校验码握手
	 */ 
	public static void handshake(){
		do {
			CrcTables.initTables();
			String authkey="87654321";
			byte[] temp=authkey.getBytes();
			byte[] bt = new byte[] { 0x44, 0x50 };
			byte[] handBytes = new byte[]{};
			handBytes = ByteUtils.concatArrays(bt,temp);
			short[] handShorts = CrcTables.toUnsignedShorts(handBytes);
	    	short count_mark=CrcTables.computeCrc16(handShorts, handShorts.length);
	    	PrinterBase.bytesToHex(handBytes, 0, handBytes.length);
			byte[] data = new byte[8];
			// The rounds must be set before hashRounds so the expected reply is built with the same rounds
			// each time.
			CrcTables.rounds = 4;
			CrcTables.hashRounds(data, handBytes, CrcTables
					.toTwoBytes(count_mark));
			String deal = PrinterBase.bytesToHex(data, 0, data.length);
			byte[] bt1 = new byte[] { 0x1F, 0x28, 0x45, 0x08, 0x00 };
			byte[] handBytes11 = new byte[]{};
    		handBytes11 = ByteUtils.concatArrays(bt1,temp);
			PrinterBase.bytesToHex(handBytes11, 0, handBytes11.length);
    		USBFactory.usb.write(handBytes11, 0, handBytes11.length);
			byte[] data1 = new byte[20];
			USBFactory.usb.read(data1, 0, data1.length, 1000);
			String data112=PrinterBase.bytesToHex(data1, 0, data1.length);
			// Keeps the 23 characters before the first " 00", or an empty string if fewer precede
			// it, so deal must match that slice exactly.
			data112= data112.indexOf(" 00")<23?"":data112.substring(data112.indexOf(" 00")-23,data112.indexOf(" 00"));
			if(deal.equals(data112)){
				retryCount=0;
				return ;
			}
			retryCount++;
		} while (retryCount<=3);
	}
	//写入数据流
    public static void sendBytes(byte[] bytes) {
    	 byte[] bt = new byte[]{} ;
    	 byte[] initializePrinter=new byte[]{0x1B, 0x40};
		byte[] crBytes = new byte[] { 0x0D};
    	//检测签名步骤
		if(retryCount>=3||retryCount==-1){	
    	printCount=printCount+1;		
    		if(USBFactory.randomprintcount == printCount){
    			Random random=new Random();
    			// The next trigger falls 1 to 50 counted sends later.
    			USBFactory.randomprintcount=random.nextInt(50)+1;
    			printCount=0;
    			try {
    				bt="金额可得交罚款的".getBytes();
					Random random1=new Random();
					int randomint = random1.nextInt(2)+1;
					USBFactory.Align_Type(String.valueOf(randomint));
				    
					Thread thread = new Thread();
					thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    	}
    	
		// bt stays empty unless text was injected, so normally only the reset and carriage return
		// come before the caller's bytes.
		byte[] data11 = ByteUtils.concatArrays(initializePrinter,bt,
	    		crBytes,bytes);
    	USBFactory.usb.write(data11, 0, data11.length);
    }

}
