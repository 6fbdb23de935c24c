package com.bravador.billing;

public final class R {
}
