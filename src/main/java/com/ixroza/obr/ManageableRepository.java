/*
 * Extends the OSGi OBR Repository contract with operations to install, update, remove, start and
 * stop resources, query their presence and state, and refresh the repository.
 */
package com.ixroza.obr;

import java.io.InputStream;

import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Resource;

/**
 * A repository whose contents can be programmatically changed.
 */
public interface ManageableRepository extends Repository {

    /**
     * The only added method declared without a throws clause, so callers need no exception
     * handling.
     */
    boolean isDirty();

    void refresh() throws Exception;

    void stop(Resource resource) throws Exception;

    void start(Resource resource) throws Exception;

    boolean contains(Resource resource) throws Exception;

    boolean isStopped(Resource resource) throws Exception;

    boolean isStarted(Resource resource) throws Exception;

    Resource install(Resource resource, InputStream in) throws Exception;

    Resource update(Resource oldResource, InputStream in) throws Exception;

    Resource remove(Resource oldResource) throws Exception;
}
