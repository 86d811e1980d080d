/*
 * One callback that carries a reply message and an integer return code.
 */
package com.eq4096.up.core;

public interface callback_interface {
    void callback_fun(Object ret_msg, int ret);
}
