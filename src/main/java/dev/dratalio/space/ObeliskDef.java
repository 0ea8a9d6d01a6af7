package dev.dratalio.space;

/**
 * Obelisque lie a une planete : sa position (x, z) et son rang dans l'ordre des obelisques.
 */
public record ObeliskDef(String planet, int index, int x, int z) {}
