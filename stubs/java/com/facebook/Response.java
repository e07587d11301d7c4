package com.facebook;

// Stand-in for the Facebook SDK's graph response; the answers come as the callbacks' arguments.
public class Response
{
}
