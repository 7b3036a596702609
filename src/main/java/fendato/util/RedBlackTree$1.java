package fendato.util;
