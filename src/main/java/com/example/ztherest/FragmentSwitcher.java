package com.example.ztherest;

public class FragmentSwitcher {
	
	public static  android.support.v4.app.Fragment  currentFragment=null;
	
	public static void replaceFragment(android.support.v4.app.FragmentActivity fragmentActivity,int view,android.support.v4.app.Fragment targetFragment){
		
		android.support.v4.app.FragmentTransaction ft=fragmentActivity.getSupportFragmentManager().beginTransaction();
		
		if(targetFragment!=null){
			
			ft.replace(view, targetFragment);
			
			currentFragment=targetFragment;

               if(MainActivity.isForeground){

            	   ft.commitAllowingStateLoss();
               }else{

            	   ft.commitAllowingStateLoss();

               }
			
		}
		

	}
	
	public static void replaceFragmentWithTag(android.support.v4.app.FragmentActivity fragmentActivity,int view,android.support.v4.app.Fragment targetFragment,String tag){
		
		android.support.v4.app.FragmentTransaction ft=fragmentActivity.getSupportFragmentManager().beginTransaction();
		
		if(targetFragment!=null){
			
			ft.replace(view, targetFragment).addToBackStack(tag);
			
			currentFragment=targetFragment;
			
               if(MainActivity.isForeground){
            	   
            	   ft.commit();
               }else{
            	   
            	   ft.commitAllowingStateLoss();
               }

			
		}
		
	}
	
	public static void clearBackStack(android.support.v4.app.FragmentActivity activity){

		try {

		
		android.support.v4.app.FragmentManager	fm=activity.getSupportFragmentManager();  

	      for(int entry = 0; entry < fm.getBackStackEntryCount(); entry++){  
	    	  fm.popBackStack(fm.getBackStackEntryAt(entry).getId(), 1);  
	      } 
		}catch(Exception exx){}

	}

}
