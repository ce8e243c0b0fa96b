/*
 * Callback that receives a deferred service when its advice time is due.
 */
package com.evnevel.business;

public interface IDefferedServiceAdviserListener {
	void onDefferedServiceAdvice(CService pendientService);
}
