/*
 * Lets an object supply the ExposeInfo that describes it for exposure reporting.
 */
package com.torbedor.iReader.Platform.Collection.expose;

public interface IExposeInfoProvider{
    ExposeInfo exposeInfo();
}
