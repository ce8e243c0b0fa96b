package com.evnevel.business;

import java.util.ArrayList;
import java.util.List;

/**
 * Almacena la información del Freeze Frame asociado a un error
 */
public class FreezeFrame
{
	/**
	 * The error object and the pids list are created up front, so they are never null on a new
	 * instance.
	 */
	public int idService = 0;
	public COBDError error = new COBDError();
	public List<CPID> pids = new ArrayList<CPID>();
}
