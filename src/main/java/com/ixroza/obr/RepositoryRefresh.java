/*
 * Declares two no-argument operations, each allowed to throw any checked exception.
 */
package com.ixroza.obr;

public interface RepositoryRefresh {

    void refresh() throws Exception;

    void regenerate() throws Exception;
}
