/*
 * Tree entry that also carries a Class, which toString prints and getParent copies.
 */
package com.evdevel.ui;

public class ClassParameter extends AbstractTreeEntry {

    private Class paramClass;

    public ClassParameter(String name, Class paramClass, int defaultIndex, int currentIndex, boolean selected, boolean expandable) {
        super(name, defaultIndex, currentIndex, selected, expandable);
        setParamClass(paramClass);
    }

    public Class getParamClass() {
        return paramClass;
    }

    public void setParamClass(Class paramClass) {
        this.paramClass = paramClass;
    }

    public String toString() {
        return "Name=" + name + ";Class=" + paramClass + ";DefaultIndex=" + index + ";CurrentIndex="
            + childIndex + ";Selected=" + selected;
    }

    @Override
    public AbstractTreeEntry getParent() {
        // Returns a fresh ClassParameter with the same name, class, indexes and flags rather than
        // this instance or some shared parent object.
        return new ClassParameter(name, paramClass, index, childIndex, selected, expandable);
    }
}
