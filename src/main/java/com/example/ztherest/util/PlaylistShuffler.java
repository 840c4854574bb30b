/*
 * Returns shuffled copies of a song list and leaves the input unchanged.
 */
package com.example.ztherest.util;

import com.example.ztherest.Song;

import java.util.ArrayList;
import java.util.Collections;

public class PlaylistShuffler {
	/**
	 * Puts the song at firstIndex first and shuffles the rest. For [A,B,C,D] with index 2, the
	 * result is C followed by A, B and D in random order.
	 */
	public static ArrayList<Song> shuffleWithFirst(ArrayList<Song> songList,int firstIndex){
		ArrayList<Song> shuffled = new ArrayList<Song>();
		Song firstSong = songList.get(firstIndex);
		shuffled.add(firstSong);
		
		ArrayList<Song> others = new ArrayList<Song>();
		for(int i=0;i<songList.size();i++){
			if(i!=firstIndex)
				others.add(songList.get(i));
		}
		Collections.shuffle(others);
		shuffled.addAll(others);
		
		return shuffled;
	}
	public static ArrayList<Song> shuffled(ArrayList<Song> songList){
		ArrayList<Song> shuffled = new ArrayList<Song>();
		shuffled.addAll(songList);
		Collections.shuffle(shuffled);
		
		
		return shuffled;
	}
}
