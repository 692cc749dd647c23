/*
 * Builds an IOException message from a status code and its reason phrase, adding the expected code
 * and its phrase unless that code is -1.
 */
package com.tridium.npsdk.test.http;

import com.tridium.niagarad.http.Http;

import java.io.IOException;

/**
 * HTTP error.
 *
 * 
 */
public class HttpException
  extends IOException
{

  public HttpException(int expectedStatusCode, int statusCode)
  {
    super(statusCode + ": " + Http.getReasonPhrase(statusCode) 
             + (expectedStatusCode != -1 ? 
                 " (expected " + expectedStatusCode + ": " + Http.getReasonPhrase(expectedStatusCode) + ")" : ""));
  }

  public HttpException(int statusCode)
  {
    // -1 means no expected code, so only the actual status appears.
    this(-1, statusCode);
  }

}
