/*
 * One chapter's page of network search results: the hit list, the chapter id, the offset from the
 * page head, and the number of local hits that chapter already had. The object can be passed
 * between components as a Parcelable. Only the three int fields go into the parcel, so an object
 * rebuilt from a parcel has a null list.
 */
package com.torbedor.iReader.read.Search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class SearchNetData implements Parcelable {

	/**网络请求的每页搜索结果列表*/
	public List<SearchItem> list;
	
	/**当前搜索的章节Id*/
	public int chapterId; 
	
	/**当前章中搜索结果到页头的offset*/
	public int offset;
	
	/**本地搜索当前章已有的搜索结果条数*/
	public int mLocalSearchItemCount;
	
	public SearchNetData() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor below, which reads the same three ints
		// in the same sequence.
		dest.writeInt(chapterId);
		dest.writeInt(offset);
		dest.writeInt(mLocalSearchItemCount);
	}

	public SearchNetData(Parcel in){
		chapterId = in.readInt();
		offset = in.readInt();
		mLocalSearchItemCount = in.readInt();
	}
	
	public static final Parcelable.Creator<SearchNetData> CREATOR = new Parcelable.Creator<SearchNetData>() {  
	    public SearchNetData createFromParcel(Parcel in) {  
	        return new SearchNetData(in);  
	    }  
	      
	    public SearchNetData[] newArray(int size) {  
	        return new SearchNetData[size];  
	    }  
	 }; 

	
}
