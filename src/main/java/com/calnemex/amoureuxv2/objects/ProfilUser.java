/*
 * Holds a user's profile values as strings. setSex also picks the default photo: "F" gives
 * defaut_f and any other value gives defaut_h.
 */
package com.calnemex.amoureuxv2.objects;

import com.calnemex.amoureuxv2.R;

import java.util.Calendar;
import java.util.Date;

public class ProfilUser{
	private String age;
	private String state_code;
	private String forsex;
	private String zip_code;
	private String user_email;
	private String sex;
	
	public int idPhotoDefaut;
	public String urlPhotoPublic;
	
	public String getZipCode() {
		return zip_code;
	}

	public void setZipCode(String zip_code) {
		this.zip_code = zip_code;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getStateCode() {
		return state_code;
	}

	public void setStateCode(String state_code) {
		this.state_code = state_code;
	}

	public String getUserEmail() {
		return user_email;
	}

	public void setUserEmail(String user_email) {
		this.user_email = user_email;
	}

	public String getForsex() {
		return forsex;
	}

	public void setForsex(String forsex) {
		this.forsex = forsex;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
		// A null sex throws here.
		if(this.sex.equals("F")){
			this.idPhotoDefaut = R.drawable.defaut_f;
		}else{
			this.idPhotoDefaut = R.drawable.defaut_h;
		}
	}
	/**
	 * Computes the age in whole years: it takes the year gap, moves today back by that gap and
	 * subtracts one if the birth date is still after it. With a gap of 30 and a birthday later in
	 * the year than today, the age is 29.
	 */
	public void reloadAge(Date d){
		Calendar curr = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(d);
        
        int yeardiff = curr.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        curr.add(Calendar.YEAR, -yeardiff);
        if(birth.after(curr)) {
        	yeardiff--;
        }
        age = String.valueOf(yeardiff);
	}
	/**
	 * month is 0-based, as Calendar expects. The time of day is the one of curr, so a birthday
	 * today counts.
	 */
	public void reloadAge(int year, int month, int day){
		Calendar curr = Calendar.getInstance();
		// The clone keeps today's time of day, so a birthday falling today is not after curr and
		// counts as reached.
		Calendar birth = (Calendar) curr.clone();
		
		//set birth date
		birth.set(year, month, day);
		
		//difference entre date 
		int yeardiff = curr.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		curr.add(Calendar.YEAR, -yeardiff);
		if(birth.after(curr)) {
			yeardiff--;
		}
		age = String.valueOf(yeardiff);
	}
}
