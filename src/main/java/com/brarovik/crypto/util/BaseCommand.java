package com.brarovik.crypto.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Base of the command-line commands: keeps the command's arguments, hands them out one by one,
 * and reports errors.
 */
public abstract class BaseCommand {

	private String[] args;
	private int nextArg;
	private String curOption;

	public abstract void onShowUsage(PrintStream out);

	public abstract void onRun() throws Exception;

	public void showUsage(){
		onShowUsage(System.out);
	}

	/**
	 * args[0] is the command's name; the arguments after it are the command's options.
	 */
	public void run(String[] args){
		this.args = args;
		nextArg = 1;
		try{
			onRun();
		}catch(Exception e){
			e.printStackTrace();
			ErrorAndExist("Meet exception: " + e);
		}
	}

	public String nextOption(){
		if(nextArg >= args.length){
			return null;
		}
		curOption = args[nextArg++];
		return curOption;
	}

	public String nextArgRequired(){
		if(nextArg >= args.length){
			ErrorAndExist("Error: argument expected after " + curOption);
		}
		return args[nextArg++];
	}

	public static void ErrorAndExist(String msg){
		System.err.println(msg);
		System.exit(1);
	}

	public void LOG(String msg){
		System.out.println(msg);
	}

	/**
	 * Reads one line of standard input byte by byte, so that nothing past it is buffered away
	 * from the next prompt.
	 */
	public static String readConsole(String prompt){
		System.out.print(prompt);
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try{
			int c;
			while((c = System.in.read()) != -1 && c != '\n'){
				if(c != '\r'){
					line.write(c);
				}
			}
		}catch(IOException e){
			ErrorAndExist("Meet exception: " + e);
		}
		return line.toString();
	}
}
