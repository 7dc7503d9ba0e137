package com.ideaworks3d.marmalade;

/**
 * Stand-in for the Marmalade loader API: the extensions reach the running activity through it.
 */
public class LoaderAPI
{
	public static LoaderActivity getActivity()
	{
		return LoaderActivity.m_Activity;
	}
}
