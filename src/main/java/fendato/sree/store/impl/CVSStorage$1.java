package fendato.sree.store.impl;
