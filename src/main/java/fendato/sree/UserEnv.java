package fendato.sree;

public class UserEnv {
}
