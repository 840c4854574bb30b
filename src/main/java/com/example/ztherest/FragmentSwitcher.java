package com.example.ztherest;

public class FragmentSwitcher {
	
	public static  android.support.v4.app.j  currentFragment=null;
	
	public static void replaceFragment(android.support.v4.app.k fragmentActivity,int view,android.support.v4.app.j targetFragment){
		
		android.support.v4.app.s ft=fragmentActivity.f().a();
		
		if(targetFragment!=null){
			
			ft.a(view, targetFragment);
			
			currentFragment=targetFragment;

               if(MainActivity.isForeground){

            	   ft.c();
               }else{

            	   ft.c();

               }
			
		}
		

	}
	
	public static void replaceFragmentWithTag(android.support.v4.app.k fragmentActivity,int view,android.support.v4.app.j targetFragment,String tag){
		
		android.support.v4.app.s ft=fragmentActivity.f().a();
		
		if(targetFragment!=null){
			
			ft.a(view, targetFragment).a(tag);
			
			currentFragment=targetFragment;
			
               if(MainActivity.isForeground){
            	   
            	   ft.b();
               }else{
            	   
            	   ft.c();
               }

			
		}
		
	}
	
	public static void clearBackStack(android.support.v4.app.k activity){

		try {

		
		android.support.v4.app.o	fm=activity.f();  

	      for(int entry = 0; entry < fm.d(); entry++){  
	    	  fm.a(fm.b(entry).a(), 1);  
	      } 
		}catch(Exception exx){}

	}

}
