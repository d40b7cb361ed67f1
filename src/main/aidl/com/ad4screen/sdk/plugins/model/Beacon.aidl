package com.ad4screen.sdk.plugins.model;

parcelable Beacon;
