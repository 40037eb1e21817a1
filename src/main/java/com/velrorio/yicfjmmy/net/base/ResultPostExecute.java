package com.velrorio.yicfjmmy.net.base;

/**
 * Every callback is empty. Subclasses override only what they need, and any outcome that is not
 * overridden is dropped.
 */
public class ResultPostExecute<Result> {

    /**
     * 网络请求成功
     *
     * @param result
     */
    public void onPostExecute(Result result) {

    }

    /**
     * 网络请求失败
     *
     * @param error
     */
    public void onErrorExecute(String error) {

    }

    /**
     * 请求成功了.但是后台返回错误说明
     *
     * @param result
     */
    public void onErrorResult(Result result) {

    }
}
