/*
 * Empty generic marker interface for view types; it declares no methods.
 */
package com.beldelin.one.demo.main;

public interface BaseView<T> {
}
