/*
 * Static helpers swap the fragment in a container through the support FragmentManager and record
 * it in currentFragment. One variant keeps no history, another pushes a tagged back-stack entry,
 * and clearBackStack empties that history.
 */
package com.example.ztherest;

public class FragmentSwitcher {
	
	public static  android.support.v4.app.Fragment  currentFragment=null;
	
	/**
	 * A null target leaves the transaction uncommitted; both branches allow state loss, so the
	 * swap still applies after the activity has saved its state.
	 */
	public static void replaceFragment(android.support.v4.app.FragmentActivity fragmentActivity,int containerId,android.support.v4.app.Fragment targetFragment){
		
		android.support.v4.app.FragmentTransaction ft=fragmentActivity.getSupportFragmentManager().beginTransaction();
		
		if(targetFragment!=null){
			
			ft.replace(containerId, targetFragment);
			
			currentFragment=targetFragment;

               if(MainActivity.isForeground){

            	   ft.commitAllowingStateLoss();
               }else{

            	   ft.commitAllowingStateLoss();

               }
			
		}
		

	}
	
	public static void replaceFragmentWithTag(android.support.v4.app.FragmentActivity fragmentActivity,int containerId,android.support.v4.app.Fragment targetFragment,String tag){
		
		android.support.v4.app.FragmentTransaction ft=fragmentActivity.getSupportFragmentManager().beginTransaction();
		
		if(targetFragment!=null){
			
			ft.replace(containerId, targetFragment).addToBackStack(tag);
			
			currentFragment=targetFragment;
			
               // A plain commit after state is saved throws IllegalStateException, so it is used
               // only in the foreground.
               if(MainActivity.isForeground){
            	   
            	   ft.commit();
               }else{
            	   
            	   ft.commitAllowingStateLoss();
               }

			
		}
		
	}
	
	/**
	 * Any exception while popping is swallowed.
	 */
	public static void clearBackStack(android.support.v4.app.FragmentActivity activity){

		try {

		
		android.support.v4.app.FragmentManager	fm=activity.getSupportFragmentManager();  

	      for(int entry = 0; entry < fm.getBackStackEntryCount(); entry++){  
	    	  fm.popBackStack(fm.getBackStackEntryAt(entry).getId(), android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);  
	      } 
		}catch(Exception exx){}

	}

}
