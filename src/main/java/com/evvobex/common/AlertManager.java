/*
 * Callback interface with a no-argument callback and alertResult, which receives an int choice.
 */
package com.evvobex.common;

public interface AlertManager {
	
	public void callback();
	
	public void alertResult(int which); 

}
