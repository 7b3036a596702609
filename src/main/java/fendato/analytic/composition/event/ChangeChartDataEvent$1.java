package fendato.analytic.composition.event;
