/*
 * Mutable holder for a name plus two sales counts, one for today and one for the running total,
 * read and written through getters and setters.
 */
package com.welmelio.app.bean;

public class Commodity {

	String name;
	int todaySale;
	int totalSale;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTodaySale() {
		return todaySale;
	}

	public void setTodaySale(int todaySale) {
		this.todaySale = todaySale;
	}

	public int getTotalSale() {
		return totalSale;
	}

	public void setTotalSale(int totalSale) {
		this.totalSale = totalSale;
	}

}
