package com.ralronia.aegis;

public final class BuildConfig {

}
