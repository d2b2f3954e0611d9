/*
 * Plain data holder for one live channel entry. It carries its parent category, its top-level live
 * category, its own id, number and name, and a matching zalnera id and name. The no-argument
 * constructor leaves every string null and number at 0, and the setters fill the fields in
 * afterwards.
 */
package com.quavinia.base.bean;

public class ZalneRaChannel{

	private String parentClazzId;//父分类id
	private String parentClazzName;//父分类名字
	private String topChannelId;//直播一级分类id
	private String topChannelName;//直播一级分类名字
	private String id;// 直播频道ID
	/**
	 * A primitive int, so an entry built with the empty constructor reads as channel 0, not null.
	 */
	private int number;// 频道号
	private String name;// 名称
	private String zalneraId;// zalnera id
	private String zalneraName;// pplive名称

	public ZalneRaChannel() {

	}

	/**
	 * Arguments follow the field order exactly, so swapping two String arguments compiles silently
	 * and stores the values in the wrong fields.
	 */
	public ZalneRaChannel(String parentClazzId, String parentClazzName, String topChannelId, String topChannelName, String id, int number, String name, String zalneraId, String zalneraName) {
		this.parentClazzId = parentClazzId;
		this.parentClazzName = parentClazzName;
		this.topChannelId = topChannelId;
		this.topChannelName = topChannelName;
		this.id = id;
		this.number = number;
		this.name = name;
		this.zalneraId = zalneraId;
		this.zalneraName = zalneraName;
	}

	public String getParentClazzId() {
		return parentClazzId;
	}

	public void setParentClazzId(String parentClazzId) {
		this.parentClazzId = parentClazzId;
	}

	public String getParentClazzName() {
		return parentClazzName;
	}

	public void setParentClazzName(String parentClazzName) {
		this.parentClazzName = parentClazzName;
	}

	public String getTopChannelId() {
		return topChannelId;
	}

	public void setTopChannelId(String topChannelId) {
		this.topChannelId = topChannelId;
	}

	public String getTopChannelName() {
		return topChannelName;
	}

	public void setTopChannelName(String topChannelName) {
		this.topChannelName = topChannelName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getZalneraId() {
		return zalneraId;
	}

	public void setZalneraId(String zalneraId) {
		this.zalneraId = zalneraId;
	}

	public String getZalneraName() {
		return zalneraName;
	}

	public void setZalneraName(String zalneraName) {
		this.zalneraName = zalneraName;
	}

}
