/*
 * Runs a console demo of a licence check: main builds a Manager from a key name and a name space,
 * taken from the arguments or defaults, and prints the key. It reports whether the status matches
 * the licensed value, waits for Enter, verifies and reports again, then waits once more and closes
 * the manager.
 */
package example;

import au.com.valdelix.lm.Manager;

import java.io.BufferedInputStream;
import java.io.IOException;

public class Example
{
	private Manager manager=null;
	/**
	 * A single static buffer keeps bytes read ahead by one readLine call for the next.
	 */
	private static BufferedInputStream bin=new BufferedInputStream(System.in);
	
	public static void main(String args[]){
		try{
			String defaultKey="mylicence.key";
			String defaultNameSpace="";
			Example test = new Example();
			String key=(args.length==0) ? defaultKey : args[0];
			// The name space is the second argument whenever one is given; without it the default is used.
			String nameSpace=(args.length>=2) ? args[1]: defaultNameSpace;
			test.init(key,nameSpace);
			
			test.testLicence();
	
			System.out.println("hit return to re verify our licence:");
			System.out.println("*note, if this licence was invalid it could be validated here.");
			readLine();
			test.testVerify();

			System.out.println("hit return to end this application and unlock this key:");
			readLine();
			test.manager.close();
			System.out.println("shutdown");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	public void init(String key,String nameSpace)throws Exception{
		manager=new Manager(key,nameSpace);
		System.out.println(manager.getLicenceKey());
	}
	
	public void testLicence(){
		try{
			// Valid only when the status equals the licensed value as strings.
			if(manager.getStrLicenced().equals(manager.getLicenceStatus())){
				System.out.println("The Key "+manager.getLicenceKey()+" is valid");
			}
			else{
				System.out.println("The Key "+manager.getLicenceKey()+" is INVALID. There is already an application running with this key");
				
			}
		}catch(Exception e){e.printStackTrace(); }
	}
	
	public void testVerify(){
		try{
			// If verify throws, the re-check is skipped.
			manager.verify();
			testLicence();
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	
	public static String readLine(){
		StringBuffer response=new StringBuffer();
		try{
			int in=0;
			char inChar;
			do
			{			    
				in=bin.read();
				// Each byte becomes one char, so multi-byte characters split.
				inChar=(char)in;
				if(in!=-1){ response.append(inChar); }
			}
			while(in!=-1&inChar!='\n');
			return response.toString();
		}catch (IOException e){
			System.out.println("Exception: "+e.getMessage());
			// main ignores the returned line.
			return null;
		}
	}
}
