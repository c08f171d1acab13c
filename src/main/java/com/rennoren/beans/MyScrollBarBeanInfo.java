/*
 * Describes MyScrollBar to JavaBeans introspection. It adds the superclass's bean info, supplies
 * 16x16 and 32x32 color icons, and lists each exposed property with its explicit getter and setter
 * names. Every method reads the shared beanClass field, and every IntrospectionException is
 * rethrown as an unchecked Error.
 */
package com.rennoren.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean information for the MyScrollBar class.
 */
 
public class MyScrollBarBeanInfo extends SimpleBeanInfo {

	public BeanInfo [] getAdditionalBeanInfo () {
		try {
			BeanInfo [] bi = new BeanInfo [1];
			// Returning the superclass's BeanInfo here lets the Introspector merge inherited
			// properties and events with the explicit list below.
			bi [0] = Introspector.getBeanInfo (beanClass.getSuperclass ());
			return bi;
		} catch (IntrospectionException e) {
			// The checked exception is wrapped in an Error, so a broken descriptor fails loudly
			// instead of yielding partial bean info.
			throw new Error (e.toString ()); 
		}
	}
	public BeanDescriptor getBeanDescriptor () {
		return new BeanDescriptor (beanClass);
	}
	public Image getIcon (int nIconKind) {
		Image img = null;
		// Only the two color icon kinds are matched; any other kind, such as the mono icons,
		// returns null, meaning no icon.
		if (nIconKind == ICON_COLOR_16x16) {
			img = loadImage ("MyScrollBar16H.GIF");
		}
		if (nIconKind == ICON_COLOR_32x32) {
			img = loadImage ("MyScrollBar32H.GIF");
		}
		return img;
	}
	public PropertyDescriptor[] getPropertyDescriptors () {
		try {
			// Each PropertyDescriptor constructor looks up the named accessor methods on
			// MyScrollBar, so renaming one there makes introspection fail with an Error.
			PropertyDescriptor vertical = 
				new PropertyDescriptor ("vertical",beanClass
						, "getVertical", "setVertical");
			PropertyDescriptor virtual = 
				new PropertyDescriptor ("virtual",beanClass,
						"getVirtual", "setVirtual");
			PropertyDescriptor preferredThickness = 
				new PropertyDescriptor ("preferredThickness",beanClass,
						"getPreferredThickness", "setPreferredThickness");
			PropertyDescriptor vstate = 
				new PropertyDescriptor ("vstate",beanClass,
						"getVstate", "setVstate");
			// Named values for the property editor
			vstate.setValue ("ENUMERATION","VSTATE_LOW=1, VSTATE_MID=2, VSTATE_HIGH=3");
			
			PropertyDescriptor minimumL = 
				new PropertyDescriptor ("minimumL",beanClass,
						"getMinimumL", "setMinimumL");
			PropertyDescriptor maximumL = 
				new PropertyDescriptor ("maximumL",beanClass,
						"getMaximumL", "setMaximumL");
			PropertyDescriptor valueL = 
				new PropertyDescriptor ("valueL",beanClass,
						"getValueL", "setValueL");
			PropertyDescriptor visibleAmountL = 
				new PropertyDescriptor ("visibleAmountL",beanClass,
						"getVisibleAmountL", "setVisibleAmountL");
			PropertyDescriptor focusComponent = 
				new PropertyDescriptor ("focusComponent",beanClass,
						"getFocusComponent", "setFocusComponent");
			PropertyDescriptor unitIncrementL = 
				new PropertyDescriptor ("unitIncrementL",beanClass,
						"getUnitIncrementL", "setUnitIncrementL");
			PropertyDescriptor blockIncrementL = 
				new PropertyDescriptor ("blockIncrementL",beanClass,
						"getBlockIncrementL", "setBlockIncrementL");
			// The getter is given as "isFocusTraversable", the boolean "is" form, rather than a
			// "get" method.
			PropertyDescriptor focusTraversable = 
				new PropertyDescriptor ("focusTraversable",beanClass,
						"isFocusTraversable", "setFocusTraversable");
			
			// Builder tools see the properties in this array's order.
			PropertyDescriptor rv[] = 
				{vertical, virtual, preferredThickness
				, vstate, minimumL, maximumL, valueL, visibleAmountL
				, focusComponent, unitIncrementL, blockIncrementL
				, focusTraversable}; 
			return rv;
		} catch (IntrospectionException e) {
			throw new Error (e.toString ());
		}
	}
	private final Class beanClass = MyScrollBar.class;
}
