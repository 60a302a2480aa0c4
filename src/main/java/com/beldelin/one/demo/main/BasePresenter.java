/*
 * Presenter contract: takeView binds a view of type T, and dropView releases it.
 */
package com.beldelin.one.demo.main;

public interface BasePresenter<T> {

    void takeView(T view);

    void dropView();

}
